/*
 * Shows a swipeable series of onboarding pages, each a fragment that loops a raw video on a
 * TextureView above a number, title and HTML text. The activity puts OnboardingAdapter on the
 * pager and the tab dots. A page-change listener pauses the current page's player when a drag
 * starts and starts the newly selected page's player. The activity's onPause and onResume do the
 * same for the current page. Each fragment owns its MediaPlayer: it prepares it in onViewCreated,
 * attaches it to the texture when that becomes available, rewinds it on pause, loops it on resume
 * and releases it on destroy.
 */
package com.eldaro.moondrops

import android.graphics.SurfaceTexture
import android.media.MediaPlayer
import android.net.Uri
import android.os.Bundle
import android.text.Html
import android.view.LayoutInflater
import android.view.Surface
import android.view.TextureView
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentPagerAdapter
import androidx.viewpager.widget.SlowViewPager
import androidx.viewpager.widget.ViewPager
import com.google.android.material.tabs.TabLayout

class OnboardingActivity : BaseActivity(R.layout.activity_onboarding) {
    private lateinit var adapter: OnboardingAdapter

    /**
     * Reads from the adapter's prebuilt list, so pageNum must be 0 to 3. Returns null only if the
     * cast fails.
     */
    private fun getPage(pageNum: Int) = adapter.fragments[pageNum] as? OnboardingFragment

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        adapter = OnboardingAdapter()

        // Setup pages and labels
        findViewById<SlowViewPager>(R.id.pager).adapter = adapter
        // With four pages, a limit of 3 keeps every page's view alive from any position, so
        // players stay prepared while swiping.
        findViewById<SlowViewPager>(R.id.pager).offscreenPageLimit = 3
        findViewById<TabLayout>(R.id.pager_dots).setupWithViewPager(findViewById<SlowViewPager>(R.id.pager))

        findViewById<SlowViewPager>(R.id.pager).addOnPageChangeListener(object: ViewPager.SimpleOnPageChangeListener() {
            override fun onPageScrollStateChanged(state: Int) {
                super.onPageScrollStateChanged(state)

                if (state == ViewPager.SCROLL_STATE_DRAGGING) {
                    // Only the page being left is paused here; the page that arrives is started in
                    // onPageSelected.
                    getPage(findViewById<SlowViewPager>(R.id.pager).currentItem)?.player?.pause()
                }
            }

            override fun onPageSelected(position: Int) {
                // The page index becomes the drawable level, so a level-aware drawable can show a
                // different icon on each page.
                findViewById<ImageView>(R.id.btn_next).setImageLevel(position)
                getPage(position)?.player?.start()
            }
        })

        // Next button
        findViewById<ImageView>(R.id.btn_next).setOnClickListener { showNextPage() }

        // Button for sign up
        if (MDStorage.retrieveValue("onboarding_seen") == null) {
            // The sign-up button is wired only when no "onboarding_seen" value is stored.
            // Otherwise it turns INVISIBLE and still keeps its layout space.
            findViewById<Button>(R.id.btn_signup).setOnClickListener {
                finish()
                logEvent("tutorial_complete")
            }
        } else findViewById<Button>(R.id.btn_signup).visibility = View.INVISIBLE
        // This is logged on every onCreate, including when the activity is recreated.
        logEvent("tutorial_begin")
    }

    private fun showNextPage() {
        val nextPage = findViewById<SlowViewPager>(R.id.pager).currentItem + 1
        // With four pages, currentItem 3 gives nextPage 4, which equals count, so the activity
        // finishes. Otherwise the pager moves one page on.
        if (nextPage == findViewById<SlowViewPager>(R.id.pager).adapter?.count) {
            getPage(findViewById<SlowViewPager>(R.id.pager).currentItem)?.player?.reset()
            finish()
            logEvent("tutorial_complete")

        } else findViewById<SlowViewPager>(R.id.pager).currentItem += 1
    }

    override fun onPause() {
        // The current page's player is paused before the superclass call runs.
        getPage(findViewById<SlowViewPager>(R.id.pager).currentItem)?.player?.pause()
        super.onPause()
    }

    override fun onResume() {
        super.onResume()
        getPage(findViewById<SlowViewPager>(R.id.pager).currentItem)?.player?.start()
    }

    /**
     * Only the visible page's fragment reaches RESUMED. The fragments' own onResume and onPause
     * therefore run as the user swipes.
     */
    inner class OnboardingAdapter: FragmentPagerAdapter(supportFragmentManager, FragmentPagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {
        /**
         * The number of videos sets the page count. The titles and content arrays need at least
         * that many entries.
         */
        val videos = arrayOf(R.raw.coinpairs2, R.raw.indicators2, R.raw.filters2, R.raw.timeframes2)
        val titles by lazy { resources.getStringArray(R.array.onboarding_titles) }
        val content by lazy { resources.getStringArray(R.array.onboarding_content) }
        /**
         * All fragments are built when the adapter is created. Each gets the page number as "1" to
         * "4", a raw video id, a title and HTML content.
         */
        val fragments = (0 until videos.size).let { list ->
            list.map { OnboardingFragment().apply {
                arguments = Bundle().apply {
                    putString("page", (it + 1).toString())
                    putInt("video", videos[it])
                    putString("title", titles[it])
                    putCharSequence("content", Html.fromHtml(content[it], Html.FROM_HTML_MODE_COMPACT))
                }
            } }
        }
        override fun getCount(): Int = videos.size
        /**
         * getItem returns the same prebuilt instance each time instead of creating a new one.
         */
        override fun getItem(position: Int): Fragment = fragments[position]
    }

    class OnboardingFragment : Fragment(), TextureView.SurfaceTextureListener {
        /**
         * The player lives as long as the fragment and is released in onDestroy.
         */
        var player = MediaPlayer()
        var videoId: Int? = null

        override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                                  savedInstanceState: Bundle?): View? {
            return layoutInflater.inflate(R.layout.frag_onboarding_page, container, false)
        }

        override fun onPause() {
            super.onPause()
            // seekTo(0) only rewinds. The pause comes from the activity's drag listener or its own
            // onPause.
            player.seekTo(0)
        }

        override fun onResume() {
            super.onResume()
            player.isLooping = true
            player.start()
        }

        override fun onDestroy() {
            super.onDestroy()
            player.release()
        }

        override fun onSurfaceTextureAvailable(surface: SurfaceTexture?, width: Int, height: Int) {
            // The player renders into the TextureView through a Surface that wraps the texture.
            player.setSurface(Surface(surface))
        }
        override fun onSurfaceTextureSizeChanged(surface: SurfaceTexture?, width: Int, height: Int) {}
        /**
         * Returning true lets the TextureView release the SurfaceTexture itself.
         */
        override fun onSurfaceTextureDestroyed(surface: SurfaceTexture?): Boolean { return true }
        override fun onSurfaceTextureUpdated(surface: SurfaceTexture?) {}

        override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
            super.onViewCreated(view, savedInstanceState)

            // Set page information
            requireView().findViewById<TextView>(R.id.txt_num).text = arguments?.getString("page")
            // A title of "A\nB" puts "A" in txt_title and shows "B" in txt_title2B. Any third line
            // is ignored.
            val titles = arguments?.getString("title")?.split("\n")
            requireView().findViewById<TextView>(R.id.txt_title).text = titles?.first()
            titles?.getOrNull(1)?.let { title2 ->
                requireView().findViewById<TextView>(R.id.txt_title2B).apply {
                    text = title2
                    visibility = View.VISIBLE
                }
            }
            requireView().findViewById<TextView>(R.id.txt_content).text = arguments?.getCharSequence("content")
            // getInt gives 0 when the key is missing, so videoId is null only when there are no
            // arguments.
            videoId = arguments?.getInt("video")

            // Setup video
            player.apply {
                setDataSource(view.context, Uri.parse("android.resource://${view.context.packageName}/${videoId}"))
                prepare()
                seekTo(0)
            }
            requireView().findViewById<TextureView>(R.id.video).surfaceTextureListener = this
        }
    }
}
