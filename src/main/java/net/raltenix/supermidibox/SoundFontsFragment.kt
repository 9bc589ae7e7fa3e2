/*
 * Shows the current project's soundfonts in a list and lets the user add, delete or unload them.
 * onCreate keeps the host MainActivity, onCreateView inflates the layout, and onStart builds the
 * list. Each project soundfont whose file exists is matched by path against the soundfonts loaded
 * in the FluidSynth service, which supplies its id. The options menu and each row's popup menu
 * change the project or the service and then call createSoundFontsViews again, which rebuilds the
 * whole list and a new adapter.
 */
package net.raltenix.supermidibox

import android.content.Context
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.ListView
import android.widget.TextView

import androidx.appcompat.widget.AppCompatImageButton
import androidx.appcompat.widget.PopupMenu
import androidx.fragment.app.Fragment

import java.io.File

import net.raltenix.fluidsynth.SoundFont
import net.raltenix.supermidibox.utils.FragmentUtils
import net.raltenix.supermidibox.utils.MainActivityLayoutUtils

class SoundFontsFragment : Fragment() {
    /**
     * Set in onCreate; the fragment lifecycle runs onCreate before onCreateView, so the action bar
     * code there can already use it.
     */
    var mActivity: MainActivity? = null
        private set
    private var mRootView: ViewGroup? = null
    /**
     * Rebuilt from scratch on each refresh; the adapter is handed this list and reads rows from it
     * by position.
     */
    private var mSoundFontsListItems = ArrayList<SoundFontData>()

    private var mSoundFontAdapter: SoundFontAdapter? = null

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, 
        savedInstanceState: Bundle?): View
    {
        // Enable the options menu from this fragment
        this.setHasOptionsMenu(true)

        // The action bar title is set each time the view is created, and the subtitle is cleared.
        val actionBar = mActivity?.supportActionBar
        actionBar?.title = getString(R.string.soundfonts)
        actionBar?.subtitle = null

        mRootView = inflater.inflate(R.layout.fragment_soundfonts, container, false) as ViewGroup

        return mRootView!!
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        mActivity = activity as MainActivity?
    }

    override fun onStart() {
        super.onStart()
        // The list is built on every start so it reflects changes made while the fragment was not
        // visible.
        MainActivityLayoutUtils.showPatternSelectLayout(mActivity, false)
        createSoundFontsViews()
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        inflater.inflate(R.menu.soundfonts, menu)
        super.onCreateOptionsMenu(menu, inflater)
    }
    
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.getItemId()) {
            R.id.action_add_soundfonts -> {
                FragmentUtils.showSelectSoundfontFragment(mActivity)
            }
            R.id.action_unload_all_soundfonts -> {
                // Unloading only calls the service while it is bound, but the list is rebuilt
                // either way.
                if (mActivity?.fluidSynthServiceBound == true) {
                    mActivity?.fluidSynthService?.nativeUnloadAllSoundFonts()
                }
                createSoundFontsViews()
            }
        }
        return super.onOptionsItemSelected(item)
    }

    /**
     * Gives up quietly unless the activity exists, the service is bound and a service object is
     * set, so calling it early does no harm.
     */
    fun createSoundFontsViews() {
        if (mActivity == null) {
            return
        }
        if (mActivity?.fluidSynthServiceBound != true) {
            return
        }
        // Make sure the service is binded
        if (mActivity ?. fluidSynthService == null) {
            return
        }
        if (mRootView != null) {
            mSoundFontsListItems = ArrayList()
            // A missing project yields a count of 0 and an empty list.
            for (i in 0 until (mActivity?.mProject?.getSoundFontsCount() ?: 0)) {
                var path: String? = null
                var name = ""
                // Rows with no match in the service keep id 0.
                var id = 0
                val soundfont = mActivity?.mProject?.getSoundfont(i)
                if (soundfont != null && soundfont.path != null) {
                    val file = File(soundfont.path!!)
                    // A path whose file no longer exists is left null, so that row is shown as
                    // "Default".
                    if (file.exists()) {
                        path = soundfont.path
                        if (mActivity?.fluidSynthServiceBound == true) {
                            val fluidSynthSoundFontForPatchExists =
                                getSoundFontByPath(file.getPath())
                            if (fluidSynthSoundFontForPatchExists != null) {
                                id = fluidSynthSoundFontForPatchExists.id
                                // Passed to SoundFontData as fluidPath; the row's visible name is
                                // derived from the path instead.
                                name = fluidSynthSoundFontForPatchExists.name
                            }
                        }
                    }
                }

                val sfdata = SoundFontData(id, name, i, path)
                mSoundFontsListItems.add(sfdata)
            }

            if (mActivity != null) {
                // A new adapter is created on every refresh rather than updating the old one.
                mSoundFontAdapter = SoundFontAdapter(mActivity!!, mSoundFontsListItems)
            }

            val soundFontsList = view!!.findViewById<ListView?>(R.id.soundFontsList)
            soundFontsList?.adapter = mSoundFontAdapter
        }
        else {
            Log.d("Volcano", "Volcano SoundFontsFragment::createSoundFontsViews mRootView is null")
        }
    }

    /**
     * Walks the service's loaded soundfonts in index order and returns the first one whose name
     * equals the given file path, or null if none does or the service is missing.
     */
    private fun getSoundFontByPath(path: String): SoundFont? {
        for (s in 0 until (mActivity?.fluidSynthService?.soundFontCount ?: 0)) {
            val soundFont = mActivity?.fluidSynthService?.getSoundFont(s)
            if (soundFont != null && soundFont.name == path) {
                return soundFont
            }
        }
        return null
    }

    /**
     * Listview adapter to show the list of soundfonts
     */
    inner class SoundFontAdapter(mContext: Context, data: ArrayList<SoundFontData>) :
        ArrayAdapter<SoundFontData>(mContext, R.layout.fragment_soundfonts_soundfont, data),
        View.OnClickListener
    {
        // Row views carry their list position as a tag, set in getView, which is used to look up
        // the item.
        override fun onClick(v: View) {
            if (activity == null) {
                return
            }

            val p = v.tag as Int

            val item = getItem(p)
            if (item == null) {
                return
            }

            // Clicks on the row's main layout also arrive here but only the popup button opens a
            // menu.
            if (v.id == R.id.popupButton) {
                // Captured before the menu is shown so the unload uses the id this row had when it
                // was clicked.
                val soundfontIdForPatch = item.fluidId
                val menu: PopupMenu
                menu =
                    PopupMenu(mActivity!!, v)
                menu.getMenuInflater().inflate(R.menu.soundfont, menu.getMenu())
                menu.setOnMenuItemClickListener(object : PopupMenu.OnMenuItemClickListener {
                    override fun onMenuItemClick(item: MenuItem): Boolean {
                        menu.dismiss()

                        if (item.getItemId() == R.id.delete) {
                            // Rows after the first are removed from the project and unloaded from
                            // the service by their fluid id.
                            if (p > 0) {
                                mActivity?.mProject?.removeSoundfont(p)
                                //Unload the previously loaded soundfont
                                if (mActivity?.fluidSynthServiceBound == true) {
                                    mActivity?.fluidSynthService?.unloadSoundFont(soundfontIdForPatch)
                                }
                            } else {
                                //First one is default
                                mActivity?.mProject?.getSoundfont(0)?.path = null
                            }
                            createSoundFontsViews()
                        }
                        return true
                    }
                })
                menu.show()
            }
        }

        // Caches the row's child views so recycled rows skip repeated findViewById calls.
        private inner class ViewHolder {
            internal var txtId: TextView? = null
            internal var txtName: TextView? = null
            internal var popupButton: AppCompatImageButton? = null
            internal var mainLayout: View? = null
        }

        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            val v: View
            val holder: ViewHolder?
            val item: SoundFontData? = getItem(position)

            if (convertView == null) {
                v = LayoutInflater.from(getContext()).inflate(R.layout.fragment_soundfonts_soundfont, parent, false)

                // Lookup view for data population
                holder = ViewHolder()
                holder.mainLayout = v.findViewById(R.id.mainLayout)
                holder.popupButton = v.findViewById<AppCompatImageButton>(R.id.popupButton)
                holder.txtId = v.findViewById<TextView>(R.id.soundFontIdTextView)
                holder.txtName = v.findViewById<TextView>(R.id.nameTextView)

                // Cache the viewHolder object inside the fresh view
                v.setTag(holder)
            } else {
                v = convertView
                // A recycled row already carries its ViewHolder in its root tag.
                holder = v.getTag() as ViewHolder?
            }

            if (item != null) {
                // Populate the data from the data object via the viewHolder object
                holder?.txtId?.text = item.fluidId.toString()
                holder?.txtName?.text = item.name

                holder?.mainLayout?.setOnClickListener(this)
                holder?.popupButton?.setOnClickListener(this)

                // Tags are reset on every bind because a recycled view may now show a different
                // position.
                holder?.mainLayout?.tag = position
                holder?.popupButton?.tag = position
                holder?.txtId?.tag = position
                holder?.txtName?.tag = position
            }

            // Return the completed view to render on screen
            return v
        }
    }

    /**
     * The name comes from path: null gives "Default"; a path longer than 4 characters containing
     * "/" keeps only the part after the last slash, so "/a/b.sf2" gives "b.sf2". Any other path,
     * such as "a.sf2", is used as the name unchanged.
     */
    class SoundFontData(fluidId: Int, fluidPath: String, index: Int, path: String?) {
        var path: String? = path
            get() = field.orEmpty()
        val fluidId: Int = fluidId
        private val fluidPath: String = fluidPath
        var name: String? = path
            get() = field.orEmpty()
        var index: Int = index

        init {
            if (path == null) {
                name = "Default"
            } else if (path.length > 4) {
                if (path.lastIndexOf("/") >= 0) {
                    name = path.substring(path.lastIndexOf("/") + 1)
                }
            }
        }
    }

    companion object {
        fun newInstance(): SoundFontsFragment {
            val fragment = SoundFontsFragment()
            val args = Bundle()
            // Creates an empty arguments bundle; nothing is stored in it.
            fragment.setArguments(args)

            return fragment
        }

        /**
         * A fixed string identifier for this fragment.
         */
        const val TAG: String = "soundfonts_fragment"
    }
}
