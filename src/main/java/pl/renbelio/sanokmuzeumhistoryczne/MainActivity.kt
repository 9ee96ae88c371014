/*
 * Loads the stored track list for the chosen content, sorts it and numbers each track, then builds
 * the top bar, the settings slide-up panel, the view pager and the track details fragment.
 * MediaService is bound through a ServiceConnection created in onCreate and bound in onStart, and
 * playTracks only acts once onServiceConnected has filled mediaService. When the beacon flag is 1,
 * beacons are ranged and each one is handed to BeaconParser; when a map is present, fine location
 * is requested and updates go to LocationAutoPlayCallback. The openDetails and isSlide flags
 * decide what back presses do, and onDestroy unbinds the service and stops location and beacon
 * work.
 */
package pl.renbelio.sanokmuzeumhistoryczne

import android.Manifest
import android.annotation.SuppressLint
import android.app.AlertDialog
import android.app.Dialog
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.location.Location
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.RemoteException
import android.util.Log
import android.view.View
import android.view.WindowManager
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager

import com.estimote.coresdk.observation.region.beacon.BeaconRegion
import com.estimote.coresdk.recognition.packets.Beacon
import com.estimote.coresdk.service.BeaconManager
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.LocationSettingsRequest
import com.karumi.dexter.Dexter
import com.karumi.dexter.PermissionToken
import com.karumi.dexter.listener.PermissionDeniedResponse
import com.karumi.dexter.listener.PermissionGrantedResponse
import com.karumi.dexter.listener.PermissionRequest
import com.karumi.dexter.listener.single.PermissionListener

import java.io.IOException
import java.util.UUID

import kotlinx.android.synthetic.main.activity_main.*

import pl.renbelio.sanokmuzeumhistoryczne.Adapters.ViewPagerAdapter
import pl.renbelio.sanokmuzeumhistoryczne.BaseView.BaseActivity
import pl.renbelio.sanokmuzeumhistoryczne.BaseView.BaseFragment
import pl.renbelio.sanokmuzeumhistoryczne.fragment.BottomPlayerFragment
import pl.renbelio.sanokmuzeumhistoryczne.fragment.DetailsTrackFragment
import pl.renbelio.sanokmuzeumhistoryczne.landingView.SlideUpActivity
import pl.renbelio.sanokmuzeumhistoryczne.models.Track
import pl.renbelio.sanokmuzeumhistoryczne.utils.BeaconParser
import pl.renbelio.sanokmuzeumhistoryczne.utils.ContrastTheme
import pl.renbelio.sanokmuzeumhistoryczne.utils.Events
import pl.renbelio.sanokmuzeumhistoryczne.utils.Functions
import pl.renbelio.sanokmuzeumhistoryczne.utils.MediaService

/**
 * Acts as its own beacon ranging listener, so discovered beacons arrive in onBeaconsDiscovered
 * once initBeacons has registered it.
 */
class MainActivity : BaseActivity(), BeaconManager.BeaconRangingListener {
    internal lateinit var trackDetailsFragment: DetailsTrackFragment
    internal lateinit var playerFragment : BottomPlayerFragment
    var currentPlayBeacon : Int = -1
    @SuppressLint("MissingPermission", "ClickableViewAccessibility")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        trackDetailsFragment = (supportFragmentManager.findFragmentById(R.id.details) as DetailsTrackFragment)
        playerFragment       = (supportFragmentManager.findFragmentById(R.id.player) as BottomPlayerFragment)
        // The content folder is the stored content id turned into text, so an id of 3 gives "3".
        Constants.contentFolder = preferences.getInt(Constants.CONTENT_ID).toString()
        // Every entry whose id matches replaces the track list, so the last match wins. If nothing
        // matches, Constants.listOfTracks keeps whatever value it already had. A matching entry
        // with a null pointArray throws.
        for(path in preferences.getRetrofit(Constants.RETROFIT_LIST)){
            if(path.id == preferences.getInt(Constants.CONTENT_ID))
            {
                Constants.listOfTracks = path.pointArray!!.sortedWith(TrackLpComparator());
                // After sorting, each track's position equals its list index, so a track at index
                // 2 gets position 2. onOpenDetails relies on this when it compares track.position
                // with the requested position.
                for (j in 0 until Constants.listOfTracks.size) Constants.listOfTracks[j].position = j
            }
        }
        initUI()
        // Runs before the adapter is set, so the details fragment starts hidden and the top bar
        // shows the app header without moving the pager.
        onCloseDetails(false)
        initAdapter()
        setMediaPlaybackService()
        // Must be assigned before checkLocationPermission can reach startLocationUpdates, which
        // reads this lateinit field.
        locationRequest = LocationRequest()
        if (Constants.ISBEACON == 1) {
            setBeaconManager()
            initBeacons()

            // Runs on the main looper 1500 ms after creation and shows the Bluetooth state dialog.
            Handler().postDelayed({
                showBluetoothAlert()
            }, 1500)
        }
        if (Constants.HAVE_MAP)
            checkLocationPermission()
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
    }
    override fun onStart() {
        super.onStart()
        // onStart runs each time the activity becomes visible, and the null check keeps the bind
        // and start to one per activity instance. mediaConnection already exists because onCreate
        // runs first.
        if (playIntent == null) {
            playIntent = Intent(applicationContext, MediaService::class.java)
            bindService(playIntent, mediaConnection, Context.BIND_AUTO_CREATE)
            // Started as well as bound, so stopService is needed in destroyService alongside
            // unbindService.
            startService(playIntent)
        }
    }
    private fun setMediaPlaybackService() {
        mediaConnection = object : ServiceConnection {
            override fun onServiceConnected(name: ComponentName, service: IBinder) {
                // The binder is cast to MediaService.MediaBinder. Any other binder type makes this
                // throw.
                val binder = service as MediaService.MediaBinder
                mediaService = binder.service
                // mediaBound tells destroyService whether there is a binding to release.
                mediaBound = true
            }
            override fun onServiceDisconnected(name: ComponentName) {
                mediaBound = false
            }
        }
    }
    /**
     * Skips replaying the same track while it is playing, or while it is paused before its last
     * 500 ms (TRACK_SKIP_TIME / 10). For example, with a 60000 ms track paused at 59000, 59000 <
     * 59500 holds and the call returns; paused at 59700, the track is played again. If
     * mediaService is still null, the equality test is false and the second check also does
     * nothing.
     */
    fun playTracks(track: Track){
        if(mediaService?.currentTrack == track && (!mediaService?.isNotPlaying!! || mediaService?.position!! < mediaService?.trackLength!! - TRACK_SKIP_TIME/10)){
            return
        }
        if (mediaService != null){
            mediaService?.playTrack(track)
            playerFragment.onTrackSelected(track)
        }
    }
    @SuppressLint("ClickableViewAccessibility")
    private fun initUI(){


        main_activity_button_back.setOnClickListener {
            onCloseDetails(false)
        }
        main_activity_top_bar_title.apply {
            text = getString(R.string.app_name_header)
            setOnClickListener {
                // Tapping the title closes the details view only when it is open; otherwise the
                // tap does nothing.
                if(openDetails){
                    onCloseDetails(false)
                }
            }
        }
        main_activity_button_settings.setOnClickListener{
            handlerSlide()
        }
        ContrastTheme.enableContrast(main_activity_slide_up_panel_body, null, this, preferences)
        main_activity_slide_up_panel_switch.apply {
            // Without a map the centering switch is hidden, but its listener is still attached.
            if (!Constants.HAVE_MAP) {
                visibility = View.GONE
            }
            setOnCheckedChangeListener(MapCenterSwitchListener)
        }
        ContrastTheme.enableContrast(main_activity_slide_up_panel_button_close_panel, null, this@MainActivity, preferences)
        main_activity_slide_up_panel_button_close_panel.setOnClickListener{
            handlerSlide()
        }
        ContrastTheme.enableContrast(main_activity_slide_up_panel_button_select_lang, null, this@MainActivity, preferences)
        main_activity_slide_up_panel_button_select_lang.setOnClickListener {
            // Leaves this screen for language selection, because openMenu finishes the activity.
            openMenu()
        }
        ContrastTheme.enableContrast(main_activity_slide_up_panel_button_close_app, null, this@MainActivity, preferences)
        main_activity_slide_up_panel_button_close_app.setOnClickListener {
            buildCloseDialog().show()
        }
        ContrastTheme.enableContrast(main_activity_slide_up_panel_button_rate, null, this@MainActivity, preferences)
        main_activity_slide_up_panel_button_rate.setOnClickListener {
            Events.rateApp(this, this.packageName)
        }
        main_activity_slide_up_panel_background.setOnClickListener{
            handlerSlide()
        }

    }
    /**
     * True while the settings panel is up. handlerSlide flips it after each animation call, and
     * onBackPressed reads it to close the panel first.
     */
    private var isSlide = false
    private fun handlerSlide() {
        if (isSlide) {
            Functions.slideDown(main_activity_slide_up_panel_wrap, main_activity_slide_up_panel_wrap, main_activity_slide_up_panel_body, main_activity_slide_up_panel_background)
        } else {
            Functions.slideUp(main_activity_slide_up_panel_wrap, main_activity_slide_up_panel_wrap, main_activity_slide_up_panel_body, main_activity_slide_up_panel_background)
        }
        isSlide = !isSlide
    }
    private fun setBeaconManager() {
        beaconManager = BeaconManager(this)
        // Scans in the foreground for 3000 ms with no wait between scans.
        beaconManager.setForegroundScanPeriod(SCAN_PERIOD_MILIS, WAIT_TIME_MILIS)
    }
    internal var dialogBluetooth: AlertDialog? = null
    @SuppressLint("MissingPermission")
    internal fun showBluetoothAlert() {
        // On API levels above 17 the adapter comes from BluetoothManager; otherwise from
        // BluetoothAdapter.getDefaultAdapter().
        val mBluetoothAdapter: BluetoothAdapter = if (Build.VERSION.SDK_INT > 17) {
            val bluetoothManager = applicationContext.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager
            bluetoothManager.adapter
        } else {
            BluetoothAdapter.getDefaultAdapter()
        }
        val builder = AlertDialog.Builder(this@MainActivity)
        val inflater = layoutInflater
        @SuppressLint("InflateParams") val dialogView = inflater.inflate(R.layout.dialog_bluetooth, null)
        builder.setView(dialogView)
        builder.setCancelable(false)
        val mDialogView = dialogView.findViewById<LinearLayout>(R.id.dialog_bluetooth_wrap)
        ContrastTheme.enableContrast(null, mDialogView, this@MainActivity, preferences)
        // Only STATE_OFF and STATE_ON change the inflated layout and wire the button; other
        // adapter states show the layout as inflated.
        if (mBluetoothAdapter.state == BluetoothAdapter.STATE_OFF) {
            dialogView.findViewById<ImageView>(R.id.dialog_bluetooth_image).setImageResource(R.drawable.bluetooth_off)
            dialogView.findViewById<TextView>(R.id.dialog_bluetooth_off).visibility = View.VISIBLE
            val btn = dialogView.findViewById<Button>(R.id.dialog_bluetooth_button)
            ContrastTheme.enableContrast(btn, null, this@MainActivity, preferences)
            // When Bluetooth is off, the button gets BluetoothAlertRetryListener with this
            // activity, and the dialog cannot be cancelled by touching outside it.
            btn.setOnClickListener(BluetoothAlertRetryListener(this))
        } else if (mBluetoothAdapter.state == BluetoothAdapter.STATE_ON) {
            dialogView.findViewById<ImageView>(R.id.dialog_bluetooth_image).setImageResource(R.drawable.bluetooth_on)
            dialogView.findViewById<TextView>(R.id.dialog_bluetooth_off).visibility = View.GONE
            val btn = dialogView.findViewById<Button>(R.id.dialog_bluetooth_button)
            ContrastTheme.enableContrast(btn, null, this@MainActivity, preferences)
            btn.setOnClickListener{
                // dialogBluetooth is assigned just below, before any click can happen, so the
                // non-null assertion holds when the button is pressed.
                dialogBluetooth!!.dismiss()
            }
        }
        // Kept in a field so the click handler above can dismiss this dialog later.
        dialogBluetooth = builder.create()
        dialogBluetooth!!.show()
    }
    private fun initBeacons() {
        // The listener is set before connecting, so ranging results from startRanging reach
        // onBeaconsDiscovered.
        beaconManager.setRangingListener(this)
        beaconManager.connect {
            try {
                // The region fixes only the proximity UUID. Major and minor are null, so they are
                // not restricted.
                val region = BeaconRegion("rid", ESTIMOTE_PROXIMITY_UUID, null, null)
                beaconManager.startRanging(region)
            } catch (e: RemoteException) {
                e.printStackTrace()
            }
        }
    }
    override fun onBeaconsDiscovered(beaconRegion: BeaconRegion?, list: List<Beacon>?) {
        // Checks the beacon flag again and ignores a null list. Each beacon is parsed with this
        // activity, so the parser can act on it.
        if (Constants.ISBEACON == 1 && list != null) {
            for (beacon in list) {
                BeaconParser.parseBeacon(beacon, this, baseContext)
            }
        }
    }
    fun getViewPager(): ViewPager {
        return main_activity_view_pager
    }
    private fun initAdapter() {
        // Any Error or Exception raised while wiring the pager is caught and dropped.
        try {
            main_activity_view_pager.apply {
                // Keeps two pages on each side of the current one alive, so their fragments
                // survive swiping.
                offscreenPageLimit = 2
                adapter = ViewPagerAdapter(applicationContext, supportFragmentManager)
                /**
                 * When user slides to page - notify the player and the shown page fragment
                 */
                addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
                    override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
                    }

                    override fun onPageSelected(position: Int) {
                        // The player fragment is told about every page change, even when the
                        // details view is open.
                        playerFragment.onPageSelected(position)
                        // If the details view is showing, a page change closes it. Otherwise the
                        // page's fragment is told it is shown.
                        if(trackDetailsFragment.isVisible)
                        {
                             onCloseDetails(false)
                        }
                        else{
                            // The fragment is found by the tag "android:switcher:<pager
                            // id>:<current index>". If no fragment has that tag, the result is
                            // null and onShown is skipped.
                            val fragment = supportFragmentManager.findFragmentByTag("android:switcher:" + R.id.main_activity_view_pager + ":" + getViewPager().currentItem) as BaseFragment?
                            fragment?.onShown(position)
                        }

                    }

                    override fun onPageScrollStateChanged(state: Int) {

                    }
                })
            }
        } catch (ignored: Error) {
        } catch (ignored: Exception) {
        }
    }
    internal var openDetails = false
    /**
     * Opens the details view for a list position. It scrolls the list there, shows the 80-pixel
     * back button and changes the title. A position inside the track list shows the fragment; any
     * other position closes the details and returns to page 0.
     */
    fun onOpenDetails(position: Int) {
        try {
            // The recycler is looked up from the current hierarchy. If it is not there, the
            // resulting exception is swallowed by the catch below and nothing else in this method
            // runs.
            findViewById<RecyclerView>(R.id.fragment_list_recycler_view).scrollToPosition(position)
            openDetails = true
            main_activity_button_back.layoutParams.width = 80
            main_activity_button_back.requestLayout()
            main_activity_top_bar_title.text = getString(R.string.back_button)

            if (position < Constants.listOfTracks.size)
            {
                // Only acts when the fragment is hidden, so a second call while it is open does
                // not re-mark tracks.
                if (trackDetailsFragment.isHidden) {
                    val transaction = supportFragmentManager.beginTransaction()
                    transaction.show(trackDetailsFragment).commit()
                    trackDetailsFragment.onShown(position)
                    // Clears isPlaying on all tracks and sets it only on the one whose position
                    // matches. With position 2 and five tracks, only the track at index 2 is
                    // marked and becomes currentPlayMarker.
                    for(track in Constants.listOfTracks) {
                        track.isPlaying = false
                        if(track.position == position) {
                            track.isPlaying = true
                            currentPlayMarker = track
                        }
                    }
                }
            }
            else {
                onCloseDetails(true)
            }
        } catch (ignored: Error) {
        } catch (ignored: Exception) {
        }
    }
    /**
     * Reverses onOpenDetails. A width of 0 hides the back button, and the title returns to the app
     * header. With switchToList, the pager moves to page 0 first.
     */
    fun onCloseDetails(switchToList: Boolean) {
        try {
            openDetails = false
            main_activity_button_back.layoutParams.width = 0
            main_activity_button_back.requestLayout()
            main_activity_top_bar_title.text = getString(R.string.app_name_header)
            if (switchToList && getViewPager().currentItem != 0)
                getViewPager().currentItem = 0
            // onHidden is called before the hide transaction is committed.
            trackDetailsFragment.onHidden()
            val transaction = supportFragmentManager.beginTransaction()
            transaction.hide(trackDetailsFragment).commit()
            val fragment = supportFragmentManager.findFragmentByTag("android:switcher:" + R.id.main_activity_view_pager + ":" + getViewPager().currentItem) as BaseFragment?
            fragment?.onShown(0)
        } catch (ignored: Error) {
        } catch (ignored: Exception) {
        }
    }
    /**
     * A grant starts location updates. A denial that is not permanent asks again at once. When a
     * rationale is due, the request simply continues without showing one.
     */
    private fun checkLocationPermission() {
        Dexter.withContext(this@MainActivity).withPermission(Manifest.permission.ACCESS_FINE_LOCATION)
            .withListener(object : PermissionListener {
                override fun onPermissionGranted(response: PermissionGrantedResponse) {
                    Log.e("Permission", "Granted")
                    startLocationUpdates()
                }
                override fun onPermissionDenied(response: PermissionDeniedResponse) {
                    Log.e("Permission", "Denied")
                    if (!response.isPermanentlyDenied) checkLocationPermission()
                }
                override fun onPermissionRationaleShouldBeShown(permission: PermissionRequest?, token: PermissionToken?) {
                    Log.e("Permission", "RationaleShouldBeShown")
                    token?.continuePermissionRequest()
                }
            }).check()
    }
    @SuppressLint("MissingPermission")
    private fun startLocationUpdates() {
        // High accuracy, with a 1000 ms interval and a 2000 ms fastest interval.
        locationRequest.priority = LocationRequest.PRIORITY_HIGH_ACCURACY
        locationRequest.interval = 1000
        locationRequest.fastestInterval = 2000
        val builder = LocationSettingsRequest.Builder()
        builder.addLocationRequest(locationRequest)
        val locationSettingsRequest = builder.build()
        val settingsClient = LocationServices.getSettingsClient(this)
        // The returned settings check is not observed, so updates are requested whatever it finds.
        settingsClient.checkLocationSettings(locationSettingsRequest)
        fusedLocationProviderClient = LocationServices.getFusedLocationProviderClient(this)
        // Callbacks are delivered on the calling thread's looper, using the same callback object
        // that onDestroy removes.
        fusedLocationProviderClient!!.requestLocationUpdates(locationRequest, mLocationCallback, Looper.myLooper())
    }
    private fun destroyService() {
        // Acts only while bound. The flag is cleared first, then the binding is released and the
        // started service is stopped.
        if (mediaBound) {
            mediaBound = false
            unbindService(mediaConnection)
            stopService(playIntent)
        }
    }
    override fun onDestroy() {
        super.onDestroy()
        destroyService()
        if (mediaService != null) {
            // Calls cancelNotification on the service when a reference to it is still held.
            mediaService?.cancelNotification()
        }
        fusedLocationProviderClient?.removeLocationUpdates(mLocationCallback)
        // beaconManager is only created when the beacon flag is 1, so it is checked before
        // disconnecting.
        if (::beaconManager.isInitialized) beaconManager.disconnect()
    }
    private fun openMenu() {
        val intent = Intent(this@MainActivity, SlideUpActivity::class.java)
        startActivity(intent)
        // Finishes this activity after starting SlideUpActivity.
        super.finish()
    }

    /**
     * Builds a close dialog that cannot be cancelled. "Yes" finishes the activity, and "No" uses
     * CloseDialogDismissListener. Any exception while filling the views is logged, and the dialog
     * is still returned.
     */
    private fun buildCloseDialog(): Dialog {
        val dialog = Dialog(this)
        dialog.setContentView(R.layout.dialog_close_app)
        dialog.setCancelable(false)
        try {
            val title = dialog.findViewById<TextView>(R.id.titleCloseDialog)
            title.text = getString(R.string.exit_title)
            val mDialogFrame = dialog.findViewById<LinearLayout>(R.id.dialog_close_app_wrap)
            ContrastTheme.enableContrast(null, mDialogFrame, this@MainActivity, preferences)
            val closeApp = dialog.findViewById<Button>(R.id.dialog_close_app_positive_button)
            ContrastTheme.enableContrast(closeApp, null, this@MainActivity, preferences)
            closeApp.setOnClickListener {
                super.finish()
            }
            closeApp.text = getString(R.string.yes_button)
            val closeDialog = dialog.findViewById<Button>(R.id.dialog_close_app_negative_button)
            ContrastTheme.enableContrast(closeDialog, null, this@MainActivity, preferences)
            closeDialog.setOnClickListener(CloseDialogDismissListener(dialog, this@MainActivity))
            closeDialog.text = getString(R.string.no_button)
        } catch (e: IOException) {
            Log.e("Close", e.message!!)
        } catch (error: Error) {
            Log.e("Close", error.message!!)
        } catch (error: Exception) {
            Log.e("Close", error.message!!)
        }
        return dialog
    }

    /**
     * Back first closes the settings panel if it is up. Next it closes an open details view and
     * switches to the list page. Otherwise it asks whether to close the app.
     */
    override fun onBackPressed() {
        try {
            if (openDetails) {
                if (isSlide) {
                    handlerSlide()
                } else {
                    onCloseDetails(true)
                }
            } else {
                if (isSlide) {
                    handlerSlide()
                } else {
                    buildCloseDialog().show()
                }
            }
        } catch (ignored: Error) {
        } catch (ignored: Exception) {
        }
    }
    companion object {
        private val ESTIMOTE_PROXIMITY_UUID = UUID.fromString("B9407F30-F5F8-466E-AFF9-25556B57FE6D")
        /**
         * Passed to setForegroundScanPeriod together with the zero wait time below.
         */
        private const val SCAN_PERIOD_MILIS: Long = 3000
        private const val WAIT_TIME_MILIS: Long = 0
        const val KEY_PLAY_PAUSE = "KEY_PLAY_PAUSE"
        /**
         * playTracks uses a tenth of this, 500 ms, as the end-of-track window.
         */
        const val TRACK_SKIP_TIME = 5000
    }
    private var fusedLocationProviderClient: FusedLocationProviderClient? = null
    private lateinit var locationRequest: LocationRequest
    /**
     * One instance is created with the activity, so the same callback is used when requesting and
     * when removing updates.
     */
    private val mLocationCallback = LocationAutoPlayCallback(this)
    internal lateinit var lastLocation: Location
    private var playIntent: Intent? = null
    var mediaService: MediaService? = null
    /**
     * Set by onOpenDetails to the track whose position was opened.
     */
    internal var currentPlayMarker: Track? = null
    /**
     * Set only by setBeaconManager, which runs when the beacon flag is 1.
     */
    internal lateinit var beaconManager: BeaconManager
    internal var mediaBound = false
    private lateinit var mediaConnection: ServiceConnection
}
