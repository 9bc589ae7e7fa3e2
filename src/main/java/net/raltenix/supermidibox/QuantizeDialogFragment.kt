/*
 * Lets the user toggle quantization for the host's project and pick a quantize value. The values
 * come from an int array resource read in onCreate. onCreateDialog binds the switch to
 * mProject.quantizeEnable and then calls loadQuantize, which builds one button per value split
 * across two rows. refreshSelectedQuantize marks the button whose value equals project.quantize.
 * Both the switch and the buttons apply changes through BridgeProjectActivityQuantize.setQuantize.
 */
package net.raltenix.supermidibox

import android.app.AlertDialog
import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.Switch

import androidx.appcompat.app.AppCompatDialogFragment

import net.raltenix.supermidibox.utils.BridgeProjectActivityQuantize

class QuantizeDialogFragment : AppCompatDialogFragment() {

    private var mActivity: MainActivity? = null
    private var mRootView: View? = null

    private var mButtonsLayouts = ArrayList<Button>()
    /**
     * mQuantizeStrings holds the text form of mQuantizeValues, index for index.
     */
    private var mQuantizeValues = ArrayList<Int>()
    private var mQuantizeStrings = ArrayList<String>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        mActivity = activity as MainActivity?

        mQuantizeValues = ArrayList()
        mQuantizeStrings = ArrayList()

        // The order of this array sets the button order, and refreshSelectedQuantize relies on
        // matching indices.
        for (value in resources.getIntArray(R.array.quantizes_array)) {
            mQuantizeValues.add(value)
            mQuantizeStrings.add("" + value)
        }
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val activity = activity as Context?

        // Use the Builder class for convenient dialog construction
        val builder = AlertDialog.Builder(activity)
        mRootView = View.inflate(activity, R.layout.dialog_fragment_quantize, null)
        builder.setView(mRootView)

        val dialog = builder.create()

        val quantizeEnableSwitch = mRootView?.findViewById<Switch>(R.id.enableSwitch)
        // The switch defaults to off when there is no host or project.
        val quantizeEnable = mActivity?.mProject?.quantizeEnable ?: false
        quantizeEnableSwitch?.isChecked = quantizeEnable
        quantizeEnableSwitch?.setOnCheckedChangeListener { _, checked ->
            mActivity!!.mProject.quantizeEnable = checked
            refreshSelectedQuantize()
            BridgeProjectActivityQuantize.setQuantize(mActivity, mActivity!!.mProject.quantize)
        }

        // This must run after mRootView is inflated, because it looks up the two rows inside that
        // view.
        loadQuantize()

        return dialog
    }

    private fun loadQuantize() {
        // A fresh list is made so that buttons from an earlier build are not kept.
        mButtonsLayouts = ArrayList()

        val quantizesThirdLayout = mRootView?.findViewById<ViewGroup>(R.id.quantizesThirdLayout)
        val quantizesFourthLayout = mRootView?.findViewById<ViewGroup>(R.id.quantizesFourthLayout)

        val inflater = mActivity?.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater?
        if (inflater != null) {
            for (value in mQuantizeValues) {
                val button: Button
                // Values divisible by 3 go to the third row and all others to the fourth. For
                // example, 12 goes to the third row and 16 to the fourth.
                if (value % 3 == 0) {
                    button = inflater.inflate(R.layout.dialog_fragment_quantize_button, quantizesThirdLayout, false) as Button
                    quantizesThirdLayout?.addView(button)
                } else {
                    button = inflater.inflate(R.layout.dialog_fragment_quantize_button, quantizesFourthLayout, false) as Button
                    quantizesFourthLayout?.addView(button)
                }
                mButtonsLayouts.add(button)
                button.text = "" + value
                // Each listener captures its own value; a click applies that value and closes the
                // dialog.
                button.setOnClickListener {
                    BridgeProjectActivityQuantize.setQuantize(mActivity, value)
                    dismiss()
                }
            }
        }
        // If no inflater was found, the button list is empty and this call marks nothing.
        refreshSelectedQuantize()
    }

    private fun refreshSelectedQuantize() {
        val project = mActivity!!.mProject
        // indexOf gives -1 when the project's value is not in the array, so no button ends up
        // pressed. The index matches a button because one button is added per value, in the same
        // order.
        val selected = mQuantizeValues.indexOf(project.quantize)
        for (i in mButtonsLayouts.indices) {
            // Every button is cleared first, so at most one stays pressed.
            mButtonsLayouts[i].isPressed = false
        }
        if (selected >= 0 && selected < mButtonsLayouts.size) {
            mButtonsLayouts[selected].isPressed = true
        }
    }

    companion object {

        // FRAGMENT TAG
        const val TAG = "quantize_dialog_fragment"

        // Use this factory method to create a new instance of
        // this fragment using the provided parameters.
        fun newInstance(): QuantizeDialogFragment {
            return QuantizeDialogFragment()
        }
    }
}
