/*
 * Runs as a broadcast receiver that reads today's Google Fit data and posts it to a service
 * provider. It loads the stored MiAuth JSON from shared preferences and refreshes the JWT access
 * token first if it has expired. With a usable token and a stored provider URL, it starts several
 * independent history reads. Each successful result becomes name/value measurements, each posted
 * on its own thread to the SaveReport endpoint. The token and sdp fields are shared state and must
 * be set before getTodayData starts the reads.
 */
package com.mirevia.mifitness.system.receivers

import android.app.NotificationManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.util.Log
import com.auth0.android.jwt.JWT
import com.google.android.gms.fitness.Fitness
import com.google.android.gms.fitness.data.Bucket
import com.google.android.gms.fitness.data.DataSet
import com.google.android.gms.fitness.data.DataType
import com.google.android.gms.fitness.data.Field
import com.google.android.gms.fitness.request.DataReadRequest
import com.google.android.gms.fitness.result.DataReadResponse
import com.google.gson.Gson
import com.mirevia.mifitness.dashboard.models.MeasurementDTO
import com.mirevia.mifitness.login.models.TokenResponse
import com.mirevia.mifitness.system.AppConfig
import com.mirevia.mifitness.system.GoogleFitManager
import com.mirevia.mifitness.system.MiAuth
import com.mirevia.mifitness.system.MiFitAlarmManager
import com.mirevia.mifitness.system.getParameterName
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import okhttp3.FormBody
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import java.io.IOException
import java.util.Calendar
import java.util.Date
import java.util.concurrent.TimeUnit

class FitnessReceiver : BroadcastReceiver() {

    var googleFitManager: GoogleFitManager? = null
    /**
     * Overwritten with the current access token before any read starts; saveReport sends it as the
     * bearer value.
     */
    var token: String = "null"
    /**
     * Base URL taken from the service_provider_url preference; saveReport appends the SaveReport
     * path to it.
     */
    var sdp: String = "nill"


    override fun onReceive(context: Context, intent: Intent) {

        val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        manager.cancel(6)

        // Runs on every broadcast, before the credential check, so it happens even when no login
        // is stored.
        MiFitAlarmManager.setAlarm(context)


        googleFitManager = GoogleFitManager()

        println("I catch the notification")

        val pref: SharedPreferences = context.getSharedPreferences("com.mirevia.mifitness.prefs", Context.MODE_PRIVATE)


        // The "not_set" default marks a missing login; in that case nothing further happens.
        if (pref.getString("MiAuth", "not_set") != "not_set") {

            val gson = Gson()
            val json = pref.getString("MiAuth", null)

            val miAuth: MiAuth = gson.fromJson(json!!, MiAuth::class.java)


            val jwt: JWT = JWT(miAuth.accessToken)

            val now = Date().time
            // The !! throws if the token has no exp claim.
            val exp = jwt.expiresAt!!.time

            // Positive once the token has expired, and then it is refreshed.
            val msSinceExpiry = now - exp

            // For example, now 1,000,500 and exp 1,000,000 give 500, so the token is refreshed; if
            // they are equal, the stored token is reused.
            if (msSinceExpiry > 0) {

                // OkHttp's execute blocks, so the refresh runs on the IO dispatcher; onReceive
                // returns without waiting for it.
                CoroutineScope(Dispatchers.IO).launch {
                    val form: RequestBody = FormBody.Builder().add("grant_type", "refresh_token").
                    add("refresh_token", miAuth.refreshToken).add("client_id", "YOUR_CLIENT_ID").build()

                    val client = OkHttpClient()

                    val request = Request.Builder()
                        .header("Content-Type", "application/x-www-form-urlencoded")
                        .url(miAuth.tokenEndpoint)
                        .post(form)
                        .build()

                    // On a network failure the coroutine ends, and nothing is read or sent this
                    // round.
                    val answer = try { client.newCall(request).execute() } catch (e: IOException) {
                        println("Error Refesshed Token " + e)
                        return@launch
                    }
                    answer.use { response ->
                        if (response.isSuccessful) {
                            println("Success Refesshed Token ")
                            val tokenResponse = gson.fromJson(response.body!!.string(), TokenResponse::class.java)
                            // Replaces the stored credentials with the new refresh, access and id
                            // tokens and keeps the old token endpoint; the !! operators throw if
                            // the response lacks either token.
                            pref.edit().putString(
                                "MiAuth",
                                gson.toJson(MiAuth(true, tokenResponse.refresh_token!!, tokenResponse.access_token!!, tokenResponse.id_token, miAuth.tokenEndpoint))
                            ).apply()
                            // The token is set before the reads start; on this path they start
                            // from the IO thread.
                            token = tokenResponse.access_token!!
                            setSDPandCallFit(pref, context)
                        }
                        else{
                            // A non-2xx answer only logs, so no fitness data is read.
                            println("Error Refesshed Token " +response+"}")
                        }
                    }
                }
            } else {
                token = miAuth.accessToken
                setSDPandCallFit(pref, context)
            }
        }


    }

    /**
     * Fitness data is read only when a provider URL is stored, because every report is posted
     * relative to it.
     */
    private fun setSDPandCallFit(pref: SharedPreferences, context: Context) {

        if (pref.getString("service_provider_url", null) != null) {
            sdp = pref.getString("service_provider_url", null)!!
            getTodayData(context)
        } else {

            println("no sdp receiver")
        }
    }


    /**
     * saveReport blocks on the network, so each report gets its own new thread; an exception is
     * printed and does not reach the caller.
     */
    private fun callSaveReport(name: String, value: Int) {

        Thread {

            try {
                saveReport(name, value)
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }.start()

    }

    private fun saveReport(name: String, value: Int) {

        // The body is a JSON array that always holds a single measurement.
        val list = listOf<MeasurementDTO>(MeasurementDTO(name, value))

        val json = Gson().toJson(list)

        val form: RequestBody = json.toRequestBody("application/json; charset=utf-8".toMediaTypeOrNull())


        val request = Request.Builder()
            .header("Content-Type", "application/json")
            .header("Authorization", "Bearer ${token}")
            .url(sdp + "/HealthAndWellbeing/FitnessReport/SaveReport")
            .post(form)
            .build()

        // execute blocks until the server answers, and use closes the response; a failed status is
        // only logged, with no retry.
        OkHttpClient().newCall(request).execute().use { response ->
            if (response.isSuccessful) {
                Log.d("success", "from " + name)
            } else {
                Log.d("error", "from " + name)
                Log.d("form", form.contentType().toString())


            }
        }

    }

    /*

    * Reading  the Aggregated Data
    * */
    private fun getTodayData(context: Context) {
        val options = googleFitManager!!.getFitnessOptions()

        // The range runs from local midnight today to one millisecond before now. For example, at
        // 14:30:00.000 it runs from 00:00:00.000 to 14:29:59.999.
        val endTime = Calendar.getInstance()
        endTime.time = Date()
        val endMillis = endTime.timeInMillis - 1
        val startTime = Calendar.getInstance()
        // HOUR and AM_PM are cleared before HOUR_OF_DAY is set to 0, so the calendar resolves to
        // midnight in both afternoon and morning.
        startTime.clear(Calendar.HOUR)
        startTime.clear(Calendar.AM_PM)
        startTime[Calendar.HOUR_OF_DAY] = 0
        startTime[Calendar.MINUTE] = 0
        startTime[Calendar.SECOND] = 0
        startTime[Calendar.MILLISECOND] = 0
        val startMillis = startTime.timeInMillis
        // Groups the activity summary into one bucket per activity segment, with a minimum segment
        // length of 1 minute.
        val readRequest = DataReadRequest.Builder()
            .read(DataType.AGGREGATE_ACTIVITY_SUMMARY)  // all activities data
            .enableServerQueries()
            .setTimeRange(startMillis, endMillis, TimeUnit.MILLISECONDS)
            .bucketByActivitySegment(1, TimeUnit.MINUTES)
            .build()

        //Activity Duration
        Fitness.getHistoryClient(context, googleFitManager!!.getGoogleAccount(context, options))
            .readData(readRequest)
            .addOnSuccessListener { response ->
                val buckets = response.buckets
                // These are Bucket objects, so each one takes the Bucket branch of
                // onSuccessReceiveFitnessData.
                for (bucket in buckets) {
                    onSuccessReceiveFitnessData(bucket)
                }
            }

        //Steps
        Fitness.getHistoryClient(context, googleFitManager!!.getGoogleAccount(context, options)).readDailyTotal(DataType.TYPE_STEP_COUNT_DELTA)
            .addOnSuccessListener {
                // The five reads run independently with no ordering among them, and only their
                // success listeners are handled; readDailyTotal hands over a DataSet.
                onSuccessReceiveFitnessData(it)
            }

        //Calories
        Fitness.getHistoryClient(context, googleFitManager!!.getGoogleAccount(context, options)).readDailyTotal(DataType.TYPE_CALORIES_EXPENDED)
            .addOnSuccessListener {
                onSuccessReceiveFitnessData(it)
            }

        //Distance
        Fitness.getHistoryClient(
            context,
            googleFitManager!!.getGoogleAccount(context, options)
        )
            .readDailyTotal(DataType.TYPE_DISTANCE_DELTA)
            .addOnSuccessListener {
                onSuccessReceiveFitnessData(it)
            }


        //All activities
        Fitness.getHistoryClient(
            context,
            googleFitManager!!.getGoogleAccount(context, options)
        )
            .readDailyTotal(DataType.AGGREGATE_ACTIVITY_SUMMARY)
            .addOnSuccessListener {
                onSuccessReceiveFitnessData(it)
            }
    }

    /** Receiving Fitness Data from google fit server  */
    private fun onSuccessReceiveFitnessData(data: Any) {


        // A bucket's duration is truncated to whole minutes; 150,000 ms gives 2. Buckets labeled
        // "unknown" are skipped.
        if (data is Bucket) {
            // getting Activity buckets
            val activity = data.activity
            if ((activity != "unknown")) {
                val start = data.getStartTime(TimeUnit.MILLISECONDS)
                val end = data.getEndTime(TimeUnit.MILLISECONDS)
                val minutes = TimeUnit.MILLISECONDS.toMinutes(end - start)

                callSaveReport(activity.getParameterName(), minutes.toInt())


            }
        }

        // A DataSet goes straight to field matching. A DataReadResponse is walked per bucket for
        // its step, calorie and distance datasets.
        if (data is DataSet) {
            // getting Activity single day data
            getDataFromDataSet(data)
        } else if (data is DataReadResponse) {
            // getting Activity multiples days data
            if (data.buckets != null && data.buckets.isNotEmpty()) {
                val buckets = data.buckets
                if (buckets != null && buckets.isNotEmpty()) {
                    for (bucket in buckets) {
                        val stepsDataSet = bucket.getDataSet(DataType.TYPE_STEP_COUNT_DELTA)
                        getDataFromDataReadResponse(stepsDataSet)
                        val calorieDataSet = bucket.getDataSet(DataType.TYPE_CALORIES_EXPENDED)
                        getDataFromDataReadResponse(calorieDataSet)
                        val distanceDataSet = bucket.getDataSet(DataType.TYPE_DISTANCE_DELTA)
                        getDataFromDataReadResponse(distanceDataSet)
                    }
                }
            }
        }


    }

    /**
     * Uses the same field-to-report mapping as getDataFromDataSet. Only fields named as steps,
     * calories or distance produce a report; any other field is ignored.
     */
    private fun getDataFromDataReadResponse(dataSet: DataSet) {
        val dp = dataSet.dataPoints
        for (data in dp) {
            for (field in data.dataType.fields) {

                // Going through toString handles both integer and float field values; "4321"
                // becomes 4321.0 and then 4321.
                val value = data.getValue(field).toString().toFloat()
                if (field.name == Field.FIELD_STEPS.name) {
                    callSaveReport(AppConfig().Fitness().steps, value.toInt())
                } else if (field.name == Field.FIELD_CALORIES.name) {
                    callSaveReport(AppConfig().Fitness().calorie, value.toInt())
                } else if (field.name == Field.FIELD_DISTANCE.name) {
                    // FIELD_DISTANCE is in meters and is integer-divided by 1000, so 2,500 m
                    // reports 2 and anything under 1,000 m reports 0.
                    callSaveReport(AppConfig().Fitness().distance, value.toInt() / 1000)
                }
            }
        }
    }

    private fun getDataFromDataSet(dataSet: DataSet) {

        val dp = dataSet.dataPoints
        for (data in dp) {
            for (field in data.dataType.fields) {

                // Values are truncated toward zero by toInt, so 12.9 calories reports 12.
                val value = data.getValue(field).toString().toFloat()
                if (field.name == Field.FIELD_STEPS.name) {
                    callSaveReport(AppConfig().Fitness().steps, value.toInt())

                } else if (field.name == Field.FIELD_CALORIES.name) {

                    callSaveReport(AppConfig().Fitness().calorie, value.toInt())


                } else if (field.name == Field.FIELD_DISTANCE.name) {

                    // Same meters-to-kilometers integer division as in
                    // getDataFromDataReadResponse.
                    callSaveReport(AppConfig().Fitness().distance, value.toInt() / 1000)


                }
            }
        }
    }
}
