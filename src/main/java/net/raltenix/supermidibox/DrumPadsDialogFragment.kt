/*
 * Shows a bottom-anchored dialog with minus and plus buttons that change the drum pad grid's width
 * and height. Each button writes straight into the host activity's project drumPadsMap, updates
 * the number labels and then asks the pads fragment to redo its layout. The call order matters:
 * onCreate caches the activity, onCreateDialog inflates the root view, and onStart finds the
 * labels and wires the four buttons from that view. Minus only steps down from values above 1, and
 * plus only steps up from values below 10.
 */
package net.raltenix.supermidibox

import android.app.AlertDialog
import android.app.Dialog
import android.os.Bundle
import android.view.ContextThemeWrapper
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.TextView

import androidx.appcompat.app.AppCompatDialogFragment

class DrumPadsDialogFragment : AppCompatDialogFragment() {

    /**
     * Cached host activity; every read and write of the pad grid goes through its mProject with
     * null-safe calls.
     */
    private var mActivity: MainActivity? = null
    private var mRootView: ViewGroup? = null
    private var mWidthTextView: TextView? = null
    private var mHeightTextView: TextView? = null


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The cast requires the host to be MainActivity; any other host activity throws here.
        mActivity = activity as MainActivity?
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // Wrapping the activity in the bottom dialog theme styles this dialog without changing the
        // activity's own theme.
        val contextThemeWrapper = ContextThemeWrapper(activity, R.style.DialogBottomTheme)
        val builder = AlertDialog.Builder(contextThemeWrapper)
        // Kept in a field because onStart looks up the labels and buttons from this view, so it
        // must run after the dialog is created.
        mRootView = View.inflate(activity, R.layout.dialog_fragment_drum_pads, null) as ViewGroup
        builder.setView(mRootView)
        val dialog = builder.create()
        if (null != dialog.window) {
            dialog.window?.attributes?.gravity = Gravity.BOTTOM
        }
        dialog.setTitle(getString(R.string.drum_pads_settings))
        return dialog
    }

    override fun onStart() {
        super.onStart()

        mWidthTextView = mRootView?.findViewById(R.id.widthTextView)
        mWidthTextView?.let {
            it.text = String.format(
                    getString(R.string.integer_to_string),
                    mActivity?.mProject?.drumPadsMap?.padsWidth
            )
        }

        mRootView?.findViewById<ImageButton>(R.id.widthMinusImageButton)?.let {
            it.setOnClickListener {
                // If the project or map is null, width falls back to 0 and the safe-call write
                // below stores nothing. Example: 5 becomes 4, while 1 stays 1.
                var width = mActivity?.mProject?.drumPadsMap?.padsWidth ?: 0
                if (width > 1) width--
                mActivity?.mProject?.drumPadsMap?.padsWidth = width

                mWidthTextView?.let {
                    it.text = String.format(
                            getString(R.string.integer_to_string), width
                    )
                }

                refreshPads()
            }
        }

        mRootView?.findViewById<ImageButton>(R.id.widthPlusImageButton)?.let {
            it.setOnClickListener {
                var width = mActivity?.mProject?.drumPadsMap?.padsWidth ?: 0
                // Caps the width at 10: 9 becomes 10, and 10 stays 10.
                if (width < 10) width++
                mActivity?.mProject?.drumPadsMap?.padsWidth = width

                // This listener reads the label value back from the project instead of the local
                // width, and it also refreshes the height label.
                mWidthTextView?.let {
                    it.text = String.format(
                            getString(R.string.integer_to_string),
                            mActivity?.mProject?.drumPadsMap?.padsWidth
                    )
                }

                // mHeightTextView is only assigned later in onStart, but this lambda reads it at
                // click time, when it is already set.
                mHeightTextView?.let {
                    it.text = String.format(
                            getString(R.string.integer_to_string),
                            mActivity?.mProject?.drumPadsMap?.padsHeight
                    )
                }

                refreshPads()
            }
        }

        mHeightTextView = mRootView?.findViewById(R.id.heightTextView)
        mHeightTextView?.let {
            it.text = String.format(
                    getString(R.string.integer_to_string),
                    mActivity?.mProject?.drumPadsMap?.padsHeight
            )
        }

        mRootView?.findViewById<ImageButton>(R.id.heightMinusImageButton)?.let {
            it.setOnClickListener {
                var height = mActivity?.mProject?.drumPadsMap?.padsHeight ?: 0
                // Same floor as the width: a height of 1 stays 1.
                if (height > 1) height--
                mActivity?.mProject?.drumPadsMap?.padsHeight = height

                mWidthTextView?.let {
                    it.text = String.format(
                            getString(R.string.integer_to_string),
                            mActivity?.mProject?.drumPadsMap?.padsWidth
                    )
                }

                mHeightTextView?.let {
                    it.text = String.format(
                            getString(R.string.integer_to_string), height
                    )
                }

                // Each change calls refreshPads so the visible grid follows the new size at once.
                refreshPads()
            }
        }

        mRootView?.findViewById<ImageButton>(R.id.heightPlusImageButton)?.let {
            it.setOnClickListener {
                var height = mActivity?.mProject?.drumPadsMap?.padsHeight ?: 0
                if (height < 10) height++
                mActivity?.mProject?.drumPadsMap?.padsHeight = height

                mHeightTextView?.let {
                    it.text = String.format(
                            getString(R.string.integer_to_string), height
                    )
                }

                refreshPads()
            }
        }
    }

    private fun refreshPads() {
        // If no fragment is registered under this tag, the nullable cast gives null and no refresh
        // happens.
        val padsFragment = mActivity?.supportFragmentManager?.findFragmentByTag("pads_fragment") as PadsFragment?
        padsFragment?.refreshLayout()
    }


    companion object {
        const val TAG = "drum_pads_dialog_fragment"

        fun newInstance(): DrumPadsDialogFragment {
            return DrumPadsDialogFragment()
        }
    }
}
