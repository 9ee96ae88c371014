/*
 * Shows the lines in DebugLog.log in a text view and redraws them once a second. onViewCreated
 * binds the view and posts a runnable to a main-thread handler. Each run calls updateLog, then
 * queues itself again after 1000 ms. onDestroy removes every pending callback on that handler,
 * which ends the loop.
 */
package pl.renbelio.sanokmuzeumhistoryczne.fragment

import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
import android.widget.TextView
import pl.renbelio.sanokmuzeumhistoryczne.BaseView.BaseFragment
import pl.renbelio.sanokmuzeumhistoryczne.R
import pl.renbelio.sanokmuzeumhistoryczne.utils.DebugLog

class DebugPageFragment: BaseFragment() {
    private lateinit var textView: TextView
    override val layout = R.layout.fragment_debug
    val handler = Handler(Looper.getMainLooper())

    fun updateLog() {
        var str = ""
        for (line in DebugLog.log) {
            str += line + "\n"
        }
        textView.text = str
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        textView = view.findViewById(R.id.debug_log_text_view)

        // refresh the log every second
        handler.post(object : Runnable {

            override fun run() {
                updateLog()
                // Posting this same runnable again keeps the refresh going until onDestroy clears
                // the handler.
                handler.postDelayed(this, 1000)
            }
        })
    }


    override fun onShown(position: Int) {

    }

    override fun onResume() {
        super.onResume()
    }

    override fun onPause() {
        super.onPause()
    }

    override fun onDestroy() {
        super.onDestroy()
        handler.removeCallbacksAndMessages(null)
    }

    override fun onLowMemory() {
        super.onLowMemory()
    }

}
