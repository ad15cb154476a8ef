// Stand-in for Google Fit (play-services-fitness), which needs a device and a Google service that
// can't be had here. Written from the app's calls; only the members the app uses. The clients
// answer from FitnessDevice's in-memory record; their tasks are real, already-completed
// com.google.android.gms.tasks tasks.
package com.google.android.gms.fitness

import android.content.Context
import com.google.android.gms.auth.api.signin.GoogleSignInAccount
import com.google.android.gms.fitness.data.DataSet
import com.google.android.gms.fitness.data.DataType
import com.google.android.gms.fitness.request.DataReadRequest
import com.google.android.gms.fitness.request.OnDataPointListener
import com.google.android.gms.fitness.request.SensorRequest
import com.google.android.gms.fitness.result.DataReadResponse
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks

object Fitness {
    @JvmStatic fun getHistoryClient(context: Context, account: GoogleSignInAccount) = HistoryClient()
    @JvmStatic fun getSensorsClient(context: Context, account: GoogleSignInAccount) = SensorsClient()
    @JvmStatic fun getRecordingClient(context: Context, account: GoogleSignInAccount) = RecordingClient()
}

class HistoryClient internal constructor() {
    /** Today's (local midnight to now) total of [dataType]; an empty DataSet when nothing was recorded. */
    fun readDailyTotal(dataType: DataType): Task<DataSet> = Tasks.forResult(FitnessDevice.dailyTotal(dataType))

    fun readData(request: DataReadRequest): Task<DataReadResponse> = Tasks.forResult(FitnessDevice.read(request))
}

class SensorsClient internal constructor() {
    /** Later FitnessDevice.record calls of the request's data type reach [listener] on the main thread. */
    fun add(request: SensorRequest, listener: OnDataPointListener): Task<Void> {
        FitnessDevice.addListener(request.dataType, listener)
        return Tasks.forResult<Void>(null)
    }
}

class RecordingClient internal constructor() {
    fun subscribe(dataType: DataType): Task<Void> = Tasks.forResult<Void>(null)
}
