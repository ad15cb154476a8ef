/*
 * Drives the dashboard screen. On creation it checks Google Fit permission, then reads today's
 * history and live step data, writes each result into one shared FitnessDataResponseModel and
 * pushes values to DashboardViewModel, which passes many of them to MIService. Permission results
 * and sign-out results both come back through onActivityResult, told apart by two request codes. A
 * messaging token is fetched and posted by register() on a background thread. The view model's
 * signout LiveData starts an OpenID end-session flow whose result clears stored credentials and
 * returns to LoginActivity, and VerticalProgressBar draws a filled vertical bar for the Compose
 * UI.
 */
package com.mirevia.mifitness.dashboard

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.util.Log
import android.widget.Toast

import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.viewModels
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Surface
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp

import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.auth.api.signin.GoogleSignInAccount
import com.google.android.gms.auth.api.signin.GoogleSignInOptions
import com.google.android.gms.fitness.Fitness
import com.google.android.gms.fitness.FitnessOptions
import com.google.android.gms.fitness.data.Bucket
import com.google.android.gms.fitness.data.DataPoint
import com.google.android.gms.fitness.data.DataSet
import com.google.android.gms.fitness.data.DataType
import com.google.android.gms.fitness.data.Field
import com.google.android.gms.fitness.request.DataReadRequest
import com.google.android.gms.fitness.request.OnDataPointListener
import com.google.android.gms.fitness.request.SensorRequest
import com.google.android.gms.fitness.result.DataReadResponse
import com.google.android.gms.tasks.OnCompleteListener
import com.google.firebase.messaging.FirebaseMessaging
import com.google.gson.Gson
import com.mirevia.mifitness.LoginActivity
import com.mirevia.mifitness.dashboard.models.FitnessDataResponseModel
import com.mirevia.mifitness.dashboard.models.MeasurementDTO
import com.mirevia.mifitness.dashboard.models.WorkOut
import com.mirevia.mifitness.dashboard.views.DashboardView
import com.mirevia.mifitness.network.IdentityAuthService
import com.mirevia.mifitness.system.AppConfig
import com.mirevia.mifitness.system.GoogleFitManager
import com.mirevia.mifitness.system.MiAuth
import com.mirevia.mifitness.system.MiFitAlarmManager
import com.mirevia.mifitness.system.Prefs
import com.mirevia.mifitness.system.getParameterName
import com.mirevia.mifitness.ui.models.PushNotificationRegistration
import com.mirevia.mifitness.ui.theme.MIFitnessTheme
import com.mirevia.mifitness.ui.theme.lightBlue
import com.mirevia.mifitness.ui.theme.LightGray

import java.io.IOException
import java.security.KeyManagementException
import java.security.KeyStoreException
import java.security.NoSuchAlgorithmException
import java.security.NoSuchProviderException
import java.text.DecimalFormat
import java.util.Calendar
import java.util.Date
import java.util.LinkedHashMap
import java.util.concurrent.TimeUnit

import net.openid.appauth.AuthState
import net.openid.appauth.AuthorizationService
import net.openid.appauth.EndSessionRequest

import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody

class DashboardActivity : ComponentActivity() {

    /**
     * Created once in onCreate and changed by every read path: daily totals overwrite its fields
     * while the sensor listener adds to steps, and the same object is handed to the view model
     * after each change.
     */
    private var fitnessDataResponseModel: FitnessDataResponseModel? = null
    /**
     * Null until checkGoogleFitPermission fills it; getGoogleAccount and disconnectGoogleFit use
     * it with !!, so they must run after that call.
     */
    private var fitnessOptions: FitnessOptions? = null
    private var googleFitManager: GoogleFitManager? = null

    /**
     * Sent with the Google Fit consent screen and matched in onActivityResult to either start
     * reading or show the cancel toast.
     */
    private var GOOGLE_FIT_PERMISSIONS_REQUEST_CODE = 1
    /**
     * Request code for the end-session intent; any result carrying it, whatever its result code,
     * triggers local sign-out in onActivityResult.
     */
    private var RC_END_SESSION = 2
    private val TAG = "MainActivity"
    /**
     * Obtained through the viewModels delegate, so it outlives configuration changes and is the
     * same instance the Compose tree receives.
     */
    private val dashboardViewModel: DashboardViewModel by viewModels()
    private val identityAuthService = IdentityAuthService()
    /**
     * Replaced at sign-out by the state parsed from Prefs.authStatePersist; its service
     * configuration supplies the end-session endpoint.
     */
    private var authState = AuthState()
    /**
     * Gets one WorkOut per known activity segment; populateWorkouts appends to it and hands the
     * whole list to the view model.
     */
    private var workouts: ArrayList<WorkOut> = ArrayList<WorkOut>()

    override fun onCreate(savedInstanceState: Bundle?) {

        fitnessDataResponseModel = FitnessDataResponseModel()
        googleFitManager = GoogleFitManager()
        checkGoogleFitPermission()
        super.onCreate(savedInstanceState)
        Prefs.initial(this)
        // The !! throws if nothing is stored; the parsed MiAuth is used only to supply the id
        // token hint when signing out.
        val json = Prefs.miAuthPersist!!
        val gson = Gson()
        val miAuth = gson.fromJson(json, MiAuth::class.java)

        // Called on every creation of this activity, so setAlarm runs each time the dashboard
        // opens.
        MiFitAlarmManager.setAlarm(this)

        // Token retrieval is asynchronous and the listener runs later; a failed task only prints a
        // message and returns without touching Prefs.
        FirebaseMessaging.getInstance().getToken()
            .addOnCompleteListener(OnCompleteListener { task ->
                if (!task.isSuccessful) {
                    System.out.println("Error on getting device token")
                    return@OnCompleteListener
                }

                if (Prefs.deviceToken != "not_set" || Prefs.deviceToken != task.getResult()) {
                    // Stored before register() runs because register reads Prefs.deviceToken
                    // instead of taking the token as an argument.
                    Prefs.deviceToken = task.getResult()
                    if (Prefs.token != "not_Set") {
                        // register() uses OkHttp's blocking execute(), so it runs on a new thread;
                        // Android rejects network calls on the main thread. Any exception is only
                        // printed.
                        Thread(Runnable {
                            try {
                                register()
                            } catch (e: Exception) {
                                e.printStackTrace()
                            }
                        }).start()
                    }
                }
            })

        // Only a true value starts sign-out; the end-session result arrives in onActivityResult
        // under RC_END_SESSION, which does the local cleanup.
        dashboardViewModel.signout.observe(this) { signout ->
            if (signout) {
                val authStateJson = Prefs.authStatePersist!!
                authState = AuthState.jsonDeserialize(authStateJson)
                val authService = AuthorizationService(this)
                // Both !! uses throw if no auth state was persisted or if it has no service
                // configuration, since the logout endpoint comes from that stored configuration.
                val endSessionRequestBuilder = EndSessionRequest.Builder(authState.authorizationServiceConfiguration!!)
                    .setIdTokenHint(miAuth.idToken)
                    .setPostLogoutRedirectUri(Uri.parse("MIFitness-logout://"))
                val endSessionRequest = endSessionRequestBuilder.build()
                val endSessionIntent = authService.getEndSessionRequestIntent(endSessionRequest)
                // Started for a result so that finishing the logout page reaches onActivityResult
                // with RC_END_SESSION.
                startActivityForResult(endSessionIntent, RC_END_SESSION)
            }
        }
        // Runs on an IO coroutine; name and image state update when the response is parsed.
        dashboardViewModel.getProfile()
        setContent {
            MIFitnessTheme {
                // A surface container using the 'background' color from the theme
                Surface(color = MaterialTheme.colors.background) {
                    DashboardView(dashboardViewModel)
                }
            }
        }
    }

    /**
     * Revokes the Google Fit grant with sign-in options built from the same fitnessOptions used
     * for the permission check. The returned task is not observed, so sign-out goes on without
     * waiting for it.
     */
    private fun disconnectGoogleFit(context: Context) {
        val signInOptions =
            GoogleSignInOptions.Builder()
                .addExtension(fitnessOptions!!)
                .build()
        val googleSignInClient = GoogleSignIn.getClient(context, signInOptions)
        googleSignInClient.revokeAccess()
    }

    /**
     * Runs only once permission is known to be granted: a one-off history read, then a recording
     * subscription plus a live sensor listener for step deltas. It is called from
     * checkGoogleFitPermission or from onActivityResult after consent.
     */
    private fun startDataReading(
    ) {
        getTodayData();
        subscribeAndGetRealTimeData(DataType.TYPE_STEP_COUNT_DELTA)
    }

    /**
     * Sets fitnessOptions first because getGoogleAccount needs it. Without permission it shows the
     * consent screen and returns, and reading then starts only when onActivityResult sees
     * RESULT_OK with GOOGLE_FIT_PERMISSIONS_REQUEST_CODE.
     */
    private fun checkGoogleFitPermission() {
        println("sign in to google")
        fitnessOptions = googleFitManager!!.getFitnessOptions()
        val account = getGoogleAccount()

        if (!GoogleSignIn.hasPermissions(account, fitnessOptions!!)) {
            println("no permission")

            GoogleSignIn.requestPermissions(
                this,
                GOOGLE_FIT_PERMISSIONS_REQUEST_CODE,
                account,
                fitnessOptions!!
            )
        } else {
            println("has permission")

            startDataReading();
        }
    }

    /**
     * Returns the account tied to fitnessOptions for every Fit client here, so it requires
     * checkGoogleFitPermission to have run first.
     */
    private fun getGoogleAccount(): GoogleSignInAccount {
        return GoogleSignIn.getAccountForExtension(this, fitnessOptions!!)
    }


    /**
     * Starts five independent reads whose callbacks can finish in any order: the latest weight and
     * height, today's activity segments, and daily totals for steps, calories and distance. Each
     * DataSet result goes through onSuccess to getDataFromDataSet.
     */
    private fun getTodayData() {
        val endTime = Calendar.getInstance()

        // The range starts 1 ms after the epoch, so it covers all stored history; setLimit(1) caps
        // the points returned for each data type.
        val readRequest =
            DataReadRequest.Builder()
                .read(DataType.TYPE_WEIGHT)
                .read(DataType.TYPE_HEIGHT)
                .setTimeRange(1, endTime.timeInMillis, TimeUnit.MILLISECONDS)
                .setLimit(1)
                .build()
        // Each returned data set is a separate onSuccess call, so weight and height reach the view
        // model independently.
        Fitness.getHistoryClient(this, getGoogleAccount())
            .readData(readRequest)
            .addOnSuccessListener { response ->
                for (dataSet in response.dataSets) {
                    onSuccess(dataSet)
                }
            }
            .addOnFailureListener { e ->
                Log.w(TAG, "There was an error reading data from Google Fit", e)
            }

        // Workout window runs from local midnight today to one millisecond before now: at
        // 14:35:12.500 it spans 00:00:00.000 to 14:35:12.499 of the same day.
        val calendar = Calendar.getInstance()
        calendar.time = Date()
        val endTimeWorkout = calendar.timeInMillis - 1

        val today = calendar.time
        println(today)
        // Clearing HOUR and AM_PM and then setting HOUR_OF_DAY leaves only the 24-hour field to
        // decide the time of day, which gives midnight.
        calendar.clear(Calendar.HOUR)
        calendar.clear(Calendar.AM_PM)
        calendar[Calendar.HOUR_OF_DAY] = 0
        calendar[Calendar.MINUTE] = 0
        calendar[Calendar.SECOND] = 0
        calendar[Calendar.MILLISECOND] = 0
        val startTimeWorkout = calendar.timeInMillis
        // Each bucket is one activity segment of at least one minute with its aggregate summary;
        // enableServerQueries lets the read include data held on the Fit server as well as on the
        // device.
        val workoutReadRequest =
            DataReadRequest.Builder()
                .read(DataType.AGGREGATE_ACTIVITY_SUMMARY)
                .enableServerQueries()
                .setTimeRange(startTimeWorkout, endTimeWorkout, TimeUnit.MILLISECONDS)
                .bucketByActivitySegment(1, TimeUnit.MINUTES)
                .build()
        Fitness
            .getHistoryClient(this, getGoogleAccount())
            .readData(workoutReadRequest)
            .addOnSuccessListener { dataReadResponse ->
                val activitySegments = dataReadResponse.buckets
                // Buckets go to populateWorkouts, which builds the workout rows and the
                // per-activity minute totals.
                this.populateWorkouts(activitySegments)
                
            }
            .addOnFailureListener { e ->
                Log.w(TAG, "There was an error reading data from Google Fit", e)
            }
        // The steps total overwrites fitnessDataResponseModel.steps, so any sensor deltas added
        // before this callback fires are replaced by the total.
        Fitness.getHistoryClient(this, getGoogleAccount())
            .readDailyTotal(DataType.TYPE_STEP_COUNT_DELTA)
            .addOnSuccessListener { dataSet: DataSet -> onSuccess(dataSet) }
        Fitness.getHistoryClient(this, getGoogleAccount())
            .readDailyTotal(DataType.TYPE_CALORIES_EXPENDED)
            .addOnSuccessListener { dataSet: DataSet -> onSuccess(dataSet) }
        Fitness.getHistoryClient(this, getGoogleAccount())
            .readDailyTotal(DataType.TYPE_DISTANCE_DELTA)
            .addOnSuccessListener { dataSet: DataSet -> onSuccess(dataSet) }
    }

    /**
     * Turns today's activity segments into display rows and per-activity minute totals, skipping
     * segments whose activity is "unknown". After the last bucket the collected workouts go to the
     * view model, and the totals are then sent once through setFitnessReports; with no buckets,
     * only an empty measurement list is sent.
     */
    private fun populateWorkouts(activitySegments: List<Bucket>) {
        val measurements:ArrayList<MeasurementDTO> = ArrayList()
        // Keyed by display name; LinkedHashMap keeps first-seen order, so the measurements follow
        // the order in which activities first appear.
        val minutesPerActivity: LinkedHashMap<String,Int> = LinkedHashMap()
        for (bucket in activitySegments) {
                val activityType: String = bucket.activity
                if (activityType != "unknown") {
                    val startTime =
                        bucket.getStartTime(TimeUnit.MILLISECONDS)
                    val endTime =
                        bucket.getEndTime(TimeUnit.MILLISECONDS)
                    // The text shows whole minutes, a dot, then the seconds left over: 90,000 ms
                    // gives duration 1 and seconds 30, shown as "1.30 min".
                    var duration: Long = endTime - startTime
                    duration = TimeUnit.MILLISECONDS.toMinutes(duration)
                    // Minutes are truncated per segment before summing: walking segments of 5 min
                    // 40 s and 3 min 10 s add 5 + 3 = 8 under that name.
                    minutesPerActivity[activityType.getParameterName()] = minutesPerActivity.getOrDefault(activityType.getParameterName(), 0) + duration.toInt()
                    // Seconds are not zero-padded, so 65,000 ms shows as "1.5 min".
                    val seconds = TimeUnit.MILLISECONDS.toSeconds(endTime - startTime) % 60
                    this.workouts.add(WorkOut(activityType.getParameterName(),  "$duration.$seconds min"))
                }
                // Fires when the bucket equals the list's last element, including when that last
                // bucket is "unknown" and added no row.
                if(bucket == activitySegments.last()){
                    println("last buket")
                    println(this.workouts)
                dashboardViewModel.onWorkoutchange(this.workouts)
                }
            }

        minutesPerActivity.forEach { (key, value) -> measurements.add(MeasurementDTO(key,value)) }
        println(measurements)
        dashboardViewModel.setFitnessReports(measurements)
    }



    /**
     * Dispatches on the runtime type of data; null or any other type matches no branch and does
     * nothing. Every call in this class passes a DataSet, which goes to getDataFromDataSet.
     */
    private fun onSuccess(data: Any?) {
        if (data is Bucket) {
            val activityType: String = data.activity
            if (activityType != "unknown") {
                val startTime =
                    data.getStartTime(TimeUnit.MILLISECONDS)
                val endTime =
                    data.getEndTime(TimeUnit.MILLISECONDS)
                var duration: Long = endTime - startTime
                duration = TimeUnit.MILLISECONDS.toMinutes(duration)
                val seconds = TimeUnit.MILLISECONDS.toSeconds(endTime - startTime) % 60
                this.workouts.add(WorkOut(activityType.getParameterName(),  "$duration.$seconds min"))
                dashboardViewModel.setFitnessReport(activityType.getParameterName(),duration.toInt())
            }
        }
        if (data is DataSet) {
            Log.d("entered", "dataset -activity")
            getDataFromDataSet(data)
        } else if (data is DataReadResponse) {
            Log.d("entered", "dataresponse-activity")
            fitnessDataResponseModel!!.steps = 0
            fitnessDataResponseModel!!.calories = 0
            fitnessDataResponseModel!!.distance = 0F
            val buckets = data.buckets
            if (buckets != null && !buckets.isEmpty()) {
                for (bucket: Bucket in buckets) {
                    var dataSet = bucket.getDataSet(DataType.TYPE_STEP_COUNT_DELTA)
                    getDataFromDataReadResponse(dataSet)
                    dataSet = bucket.getDataSet(DataType.TYPE_CALORIES_EXPENDED)
                    getDataFromDataReadResponse(dataSet)
                    dataSet = bucket.getDataSet(DataType.TYPE_DISTANCE_DELTA)
                    getDataFromDataReadResponse(dataSet)
                }
            }
        }
    }

    /**
     * Adds steps and calories onto the values already in the model, so calling it once per bucket
     * sums them; weight and height go straight to the view model. The model is pushed to the view
     * model after each data set.
     */
    private fun getDataFromDataReadResponse(dataSet: DataSet) {
        val dataPoints = dataSet.dataPoints
        for (dataPoint: DataPoint in dataPoints) {
            for (field: Field in dataPoint.dataType.fields) {
                // Each value is turned into text and parsed as Float, so integer fields such as
                // steps and float fields such as weight share one path.
                val value = dataPoint.getValue(field).toString().toFloat()
                if (field.name == Field.FIELD_WEIGHT.name) {
                    println("weight ${value.toInt()}")
                    dashboardViewModel.onWeightChange(value.toInt())
                } else if (field.name == Field.FIELD_HEIGHT.name) {
                    println("height $value")
                    dashboardViewModel.onHeightChange(value)
                } else if (field.name == Field.FIELD_STEPS.name) fitnessDataResponseModel!!.steps = (fitnessDataResponseModel!!.steps + value.toInt()) else if (field.name == Field.FIELD_CALORIES.name) {
                    fitnessDataResponseModel!!.calories = (fitnessDataResponseModel!!.calories + value.toInt())
                } else if (field.name == Field.FIELD_DISTANCE.name) {
                    val dec = DecimalFormat("#.##")
                    val distance = dec.format(value + fitnessDataResponseModel!!.distance)
                    fitnessDataResponseModel!!.distance = distance.toFloat() / 1000
                }
            }
        }
        if (fitnessDataResponseModel != null) {
            dashboardViewModel.onfitnessDataChange(fitnessDataResponseModel!!)
        }
    }

    /**
     * Overwrites steps, calories and distance with each data point instead of adding to them, and
     * reports each one separately through setFitnessReport; weight and height only update the view
     * model, with weight truncated, so 72.8 becomes 72.
     */
    private fun getDataFromDataSet(dataSet: DataSet) {
        val dataPoints = dataSet.dataPoints
        for (dataPoint: DataPoint in dataPoints) {
            for (field: Field in dataPoint.dataType.fields) {
                val value = dataPoint.getValue(field).toString().toFloat()
                if (field.name == Field.FIELD_STEPS.name) {
                    fitnessDataResponseModel!!.steps = value.toInt()
                    dashboardViewModel.setFitnessReport(AppConfig().Fitness().steps,value.toInt())
                } else if (field.name == Field.FIELD_CALORIES.name) {
                    fitnessDataResponseModel!!.calories = value.toInt()
                    dashboardViewModel.setFitnessReport(AppConfig().Fitness().calorie,value.toInt())
                } else if (field.name == Field.FIELD_DISTANCE.name) {
                    // Distance arrives in metres: 2,345.67 is formatted to one decimal as "2345.7"
                    // and stored as 2.3457 km, while the report sends whole kilometres, 2345 /
                    // 1000 = 2.
                    val dec = DecimalFormat("#.#")
                    val rounded: String = dec.format(value.toDouble())
                    fitnessDataResponseModel!!.distance = rounded.toFloat() / 1000
                    dashboardViewModel.setFitnessReport(AppConfig().Fitness().distance,value.toInt()/ 1000)
                } else if (field.name == Field.FIELD_WEIGHT.name) {
                    println("weight ${value.toInt()}")
                    dashboardViewModel.onWeightChange(value.toInt())
                } else if (field.name == Field.FIELD_HEIGHT.name) {
                    println("height $value")
                    dashboardViewModel.onHeightChange(value)
                }
            }
        }
        // Pushed after every data set, even one with no points, so the view model is always handed
        // the current model.
        if (fitnessDataResponseModel != null) {
            dashboardViewModel.onfitnessDataChange(fitnessDataResponseModel!!)
        }
    }

    /**
     * Three independent checks on the request code: granted Fit consent starts reading, cancelled
     * consent shows a toast, and the end-session code triggers local sign-out. Other codes have no
     * effect here.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        val isGoogleFitPermissionsSuccessful =
            resultCode == Activity.RESULT_OK && requestCode == GOOGLE_FIT_PERMISSIONS_REQUEST_CODE
        // add the call to start data reading using the intent
        if (isGoogleFitPermissionsSuccessful) startDataReading()

        val isGoogleFitPermissionsCanceled =
            resultCode == Activity.RESULT_CANCELED && requestCode == GOOGLE_FIT_PERMISSIONS_REQUEST_CODE
        if (isGoogleFitPermissionsCanceled) {
            Toast.makeText(
                this,
                "You have cancel the permisssion request pleae continue again.",
                Toast.LENGTH_LONG
            ).show()
        }
        
        // End session completed
        if (requestCode == RC_END_SESSION) {
            // Runs for any result code under RC_END_SESSION, including a cancelled logout page.
            // Stored auth values are reset to "not_set", Fit access is revoked, and LoginActivity
            // replaces this screen.
            println("signed out")
            Prefs.miAuthPersist = "not_set"
            Prefs.authStatePersist = "not_set"
            Prefs.token = "not_set"
            disconnectGoogleFit(this)
            val intent = Intent(this, LoginActivity::class.java)
            startActivity(intent)
            finish()
        }
    }

    /**
     * For real time data listener
     */
    private fun getDataUsingSensor(dataType: DataType) {
        // Samples the data type once per second; each point's FIELD_STEPS value is added to the
        // model's steps, and the model is pushed to the view model. Because it reads FIELD_STEPS,
        // it fits step data types, and here it is called only with TYPE_STEP_COUNT_DELTA.
        Fitness.getSensorsClient(this, getGoogleAccount())
            .add(
                SensorRequest.Builder()
                    .setDataType(dataType)
                    .setSamplingRate(1, TimeUnit.SECONDS)
                    .build(),
                OnDataPointListener { dataPoint: DataPoint ->
                    val value = dataPoint.getValue(Field.FIELD_STEPS).toString().toFloat()
                    fitnessDataResponseModel!!.steps = (fitnessDataResponseModel!!.steps + value.toInt())
                    if (fitnessDataResponseModel != null) {
                        dashboardViewModel.onfitnessDataChange(fitnessDataResponseModel!!)
                    }
                })
    }

    private fun subscribeAndGetRealTimeData(dataType: DataType) {
       
        // Subscribes the recording client to the type, then registers the live listener at once;
        // the listener does not wait for the subscription, and a failed subscription is only
        // logged.
        Fitness.getRecordingClient(this, getGoogleAccount())
            .subscribe(dataType)
            .addOnSuccessListener {
                Log.d(
                    TAG,
                    "Subscribed"
                )
            }
            .addOnFailureListener { e ->
                Log.e(
                    TAG,
                    "Failure " + e.localizedMessage
                )
            }

        getDataUsingSensor(dataType)

    }


    /**
     * Posts the device token as JSON, with the stored bearer token, to serviceProvider +
     * "/Common/PushNotification/Post". It blocks until the response arrives, so it must run off
     * the main thread, as onCreate arranges. The !! on Prefs.deviceToken throws if it is null; use
     * closes the response, and the outcome is only logged.
     */
    @Throws(
        IOException::class,
        KeyManagementException::class,
        KeyStoreException::class,
        NoSuchAlgorithmException::class,
        NoSuchProviderException::class
    )
    internal fun register() {
        val push = PushNotificationRegistration(0, null, Prefs.deviceToken!!)
        val gson = Gson()
        val data = gson.toJson(push)
        val body: RequestBody =
            data.toRequestBody("application/json; charset=utf-8".toMediaTypeOrNull())
        println(body)
        val client = OkHttpClient()
        val request: Request = Request.Builder().header("Content-Type", "application/json")
            .header("Authorization", "Bearer " + Prefs.token)
            .url(Prefs.serviceProvider + "/Common/PushNotification/Post").post(body)
            .build()
        client.newCall(request).execute().use { response ->

            if (!response.isSuccessful) {
                Log.d("push-error", response.toString())
            } else {
                Log.d("push-success", response.body.toString())
            }

        }

    }

}

/**
 * Stacks two bottom-aligned bars: a 200 dp grey track and a blue fill of progress × 2 dp, so
 * progress 0..100 spans the track and 40 gives 80 dp. Values above 100 make the fill taller than
 * the track.
 */
@Composable
fun VerticalProgressBar(progress: Int)  {
    Box(contentAlignment = Alignment.BottomCenter) {
        Box(modifier = Modifier
            .height(200.dp)
            .width(5.dp)
            .clip(RoundedCornerShape(2.dp))
            .background(LightGray)
        )

        Box(modifier = Modifier
            .height((progress * 2).dp)
            .width(5.dp)
            .clip(RoundedCornerShape(2.dp))
            .background(lightBlue)
        )
    }
}
