/*
 * Shows a fragment that loads a device description from a raw JSON resource and builds a row of
 * group cards, each holding one seek bar per control, whose moves are sent as MIDI controller
 * messages. onStart parses the resource into mDevice with Gson and then rebuilds the controls. The
 * order matters, because createControlsLayout reads both mRootView from onCreateView and the
 * freshly loaded mDevice. Groups appear in the order each is first met among the controls, and
 * each card's width weight equals its control count.
 */
package net.raltenix.supermidibox

import android.content.Context
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.widget.LinearLayout
import android.widget.SeekBar
import android.widget.TextView
import androidx.cardview.widget.CardView
import androidx.fragment.app.Fragment
import com.google.gson.Gson
import java.io.IOException
import java.io.InputStreamReader
import net.raltenix.supermidibox.constructor_device.ConstructorDevice
import net.raltenix.supermidibox.utils.MainActivityLayoutUtils
import net.raltenix.supermidibox.utils.MainActivityMidiSendUtils

class ConstructorFragment : Fragment() {

    /**
     * Host activity, used for the action bar, the layout helper and MIDI sending; the seek bar
     * listener dereferences it with !!.
     */
    private var mActivity: MainActivity? = null
    private var mRootView: View? = null
    /**
     * Stays null if parsing never succeeds, in which case controlsCount falls back to 0 and no
     * cards are built.
     */
    private var mDevice: ConstructorDevice? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        mActivity = activity as MainActivity?
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        mRootView = inflater.inflate(R.layout.fragment_constructor, container,
                false)
        val actionBar = mActivity?.supportActionBar
        actionBar?.title = "<BRAND HERE>"
        return mRootView
    }

    override fun onStart() {
        super.onStart()
        MainActivityLayoutUtils.showPatternSelectLayout(mActivity, false)

        // Runs on every onStart, so the device is parsed again each time the fragment becomes
        // visible.
        loadConstructorDevice(R.raw.fluidsynth)

        createControlsLayout()
    }

    private fun createControlsLayout() {
        val li = activity!!.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        val groupsLayout = mRootView?.findViewById<LinearLayout>(R.id.groupsLayout)
        // Clears earlier cards so a repeated onStart does not add a second set.
        groupsLayout?.removeAllViews()

        // Count the controls of each group to weight the group cards
        val groupNames = ArrayList<String>()
        // groupCount[i] holds the count for groupNames[i], and a control with a null group is
        // counted under the empty string. Example: groups A, B, A give names [A, B] and counts [2,
        // 1].
        val groupCount = ArrayList<Int>()
        for (x in 0 until (mDevice?.controlsCount ?: 0)) {
            val control = mDevice?.getControl(x)
            if (!groupNames.contains(control?.group ?: "")) {
                groupNames.add(control?.group ?: "")
                groupCount.add(1)
            } else {
                groupCount[groupNames.indexOf(control?.group ?: "")] =
                        groupCount[groupNames.indexOf(control?.group ?: "")] + 1
            }
        }

        val groupOrder = ArrayList<String>()
        // Second pass: a card is created the first time a group is seen, and every control is then
        // added to its group's card.
        for (x in 0 until (mDevice?.controlsCount ?: 0)) {
            val control = mDevice?.getControl(x)
            if (!groupOrder.contains(control?.group ?: "")) {
                groupOrder.add(control?.group ?: "")
                val cardRoot = li.inflate(
                        R.layout.fragment_constructor_controller_group,
                        groupsLayout, false) as CardView
                val cardViewItemName: TextView = cardRoot.findViewById(R.id.groupTextView)
                cardViewItemName.text = control?.group
                val lp = cardRoot.layoutParams as LinearLayout.LayoutParams
                lp.height = MATCH_PARENT
                // A width of 0 with a weight makes the row split space by control count: counts 2
                // and 1 give two thirds and one third.
                lp.width = 0
                lp.weight = groupCount[groupOrder.indexOf(control?.group ?: "")].toFloat()
                groupsLayout?.addView(cardRoot, lp)
            }

            // The card's child index equals its position in groupOrder, because cards are added in
            // that same order after the layout was cleared.
            val groupLayout =
                    groupsLayout?.getChildAt(groupOrder.indexOf(control?.group ?: ""))
            val groupLL = groupLayout?.findViewById<LinearLayout>(R.id.controlsLayout)

            val controlType = control?.type

            val controlLayout = li.inflate(R.layout.fragment_constructor_controller,
                    groupLL, false) as LinearLayout

            val cardViewItemName: TextView =
                    controlLayout.findViewById(R.id.controlTextView)
            // With no short name, the numeric control type is shown instead.
            cardViewItemName.text = if (control?.nameShort == null)
                "" + controlType
            else
                control.nameShort
            val controlSeekBar = controlLayout.findViewById<SeekBar>(R.id.controlSeekBar)

            controlSeekBar.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
                override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
                    // Scale the 0..100 seek bar progress to the MIDI 0..127 range
                    val progressTmp = (progress * 127) / 100
                    // Sends on the project's edit channel, using -1 as the controller when the
                    // type is null; fromUser is not checked.
                    MainActivityMidiSendUtils.sendMidiControllerMessage(mActivity,
                            mActivity!!.mProject.editChannelIndex, controlType ?: -1,
                            progressTmp, false)
                }

                override fun onStartTrackingTouch(seekBar: SeekBar) {

                }

                override fun onStopTrackingTouch(seekBar: SeekBar) {

                }
            })
            groupLL?.addView(controlLayout)
        }
    }

    /**
     * Reads the whole resource as UTF-8 in 128-char chunks, then parses it; returns false only
     * when an IOException is caught.
     */
    private fun loadConstructorDevice(id: Int): Boolean {
        try {
            val inputStream = resources.openRawResource(id)
            val tmp = CharArray(128)
            var n: Int
            val reader = InputStreamReader(inputStream, "UTF-8")
            val sb = StringBuilder()
            while (true) {
                n = reader.read(tmp, 0, tmp.size)
                // read returns -1 at end of stream, which ends the loop.
                if (n >= 0)
                    sb.append(tmp, 0, n)
                else
                    break
            }

            mDevice = Gson().fromJson(sb.toString(), ConstructorDevice::class.java)
            mDevice?.checkVersion()

            inputStream.close()
        } catch (ex: IOException) {
            ex.printStackTrace()
            return false
        }

        Log.d("LYDE", "LYDE ConstructorFragment::refreshBeatsLayout mDevice: ${mDevice?.name}")
        return true
    }

    companion object {
        const val TAG = "constructor_fragment"

        /**
         * Builds the fragment with an empty argument bundle.
         */
        fun newInstance(): ConstructorFragment {
            return ConstructorFragment().apply {
                arguments = Bundle()
            }
        }
    }
}
