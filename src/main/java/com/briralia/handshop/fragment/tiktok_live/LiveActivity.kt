/*
 * Builds the live screen from the two JSON messages in its start intent. The flow message feeds
 * the main media helper, the assist message feeds the assist helper, and the assist helper's
 * listener drives the picture-in-picture helper. The listener and snapshot source are set before
 * the parses, so anything the assist helper reports while parsing already reaches the float. Both
 * parses run in one posted turn, after the dynamic view is laid out.
 */
package com.briralia.handshop.fragment.tiktok_live

import android.graphics.Bitmap
import android.os.Bundle
import android.view.ViewGroup
import androidx.fragment.app.FragmentActivity
import com.briralia.handshop.R
import com.briralia.handshop.fragment.tiktok_live.helper.AssistMediaHelper
import com.briralia.handshop.fragment.tiktok_live.helper.MultiMediaV1Helper
import com.briralia.handshop.fragment.tiktok_live.helper.PipFloatHelper
import com.briralia.handshop.utils.ViewUtils
import io.reactivex.Observable
import org.json.JSONException

/**
 * The live screen: plays the main flow message of [EXTRA_FLOW] and the assist message of
 * [EXTRA_ASSIST], with the green voice track floating as a picture-in-picture.
 */
class LiveActivity : FragmentActivity() {

    private lateinit var multiMediaHelper: MultiMediaV1Helper
    private lateinit var assistMediaHelper: AssistMediaHelper
    private lateinit var pipFloatHelper: PipFloatHelper

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_live)
        // Must be set before any parse, since a rejected message is toasted through it; the
        // application context outlives this activity.
        ViewUtils.context = applicationContext
        val dynamicView = findViewById<ViewGroup>(R.id.dynamic_view)
        multiMediaHelper = MultiMediaV1Helper(this, findViewById(R.id.main_video_view), dynamicView)
        assistMediaHelper = AssistMediaHelper(this, findViewById(R.id.assist_video_view), findViewById(R.id.depend_view))
        pipFloatHelper = PipFloatHelper(this, findViewById(R.id.iv_flow))

        assistMediaHelper.assistListener = object : AssistMediaHelper.AssistListener {
            override fun showMatting(left: Int, top: Int, width: Int, height: Int) {
                pipFloatHelper.updateLocation(left, top, width, height)
                pipFloatHelper.showFloatLive()
            }

            override fun goneMatting() = pipFloatHelper.dismiss()

            override fun playEnd(tag: String) {
                // Only the voice track's end hides the float; an end under any other tag leaves it
                // showing.
                if (tag == "voice") pipFloatHelper.dismiss()
            }
        }
        pipFloatHelper.snapShotBitmapListener = object : PipFloatHelper.SnapShotBitmapListener {
            // The float gets its pictures from the assist helper's snapshots.
            override fun snapShotBitmap(): Observable<Bitmap> = assistMediaHelper.rxSnapshotBitmap()
        }

        // The sticker and the assist frame are placed from the laid-out size of the dynamic view.
        dynamicView.post {
            parse { multiMediaHelper.mainVideoDataJsonParse(intent.getStringExtra(EXTRA_FLOW).orEmpty()) }
            parse {
                // Width and height are read inside the posted block, after layout; before it both
                // would still be 0.
                assistMediaHelper.assistDataJsonParse(
                    intent.getStringExtra(EXTRA_ASSIST).orEmpty(), dynamicView.width, dynamicView.height
                )
            }
        }
    }

    /** A message that is rejected shows its error; the other still runs. */
    private fun parse(block: () -> Unit) {
        try {
            // Only JSONException is caught, so any other exception from a helper still escapes the
            // posted block.
            block()
        } catch (e: JSONException) {
            ViewUtils.showToast(e.message.orEmpty())
        }
    }

    companion object {
        const val EXTRA_FLOW = "flow"
        const val EXTRA_ASSIST = "assist"
    }
}
