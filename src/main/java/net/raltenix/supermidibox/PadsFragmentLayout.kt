/*
 * Base for the pad layouts: it holds the activity, the container and the sequence and channel
 * indices. loadLayout only records new indices and returns no view, and setSelectedNote does
 * nothing.
 */
package net.raltenix.supermidibox

import android.view.View
import android.view.ViewGroup

public open class PadsFragmentLayout(
        internal var mActivity: MainActivity?,
        internal var mContainer: ViewGroup?,
        internal var mSequenceIndex: Int,
        internal var mChannelIndex: Int
) {
    open fun loadLayout(sequenceIndex: Int, channelIndex: Int): View? {
        mSequenceIndex = sequenceIndex
        mChannelIndex = channelIndex
        return null
    }

    open fun setSelectedNote(channel: Int, note: Int, enable: Boolean) {

    }


}
