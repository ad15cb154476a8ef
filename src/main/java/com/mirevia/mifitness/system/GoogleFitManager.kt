/*
 * Reads daily step, calorie and distance totals from Google Fit and turns them into
 * FitnessDataResponseModel values. getFitnessOptions defines the read access, getGoogleAccount
 * resolves the account for those options, and getTodayData sends three readDailyTotal requests
 * with that account. Each successful reply goes to onSuccessReceiveFitnessData. It sends a single
 * DataSet to getDataFromDataSet, where later values replace earlier ones, and a DataReadResponse
 * to getDataFromDataResponse, which adds every bucket into one shared model.
 */
package com.mirevia.mifitness.system

import android.content.Context
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.auth.api.signin.GoogleSignInAccount
import com.google.android.gms.fitness.Fitness
import com.google.android.gms.fitness.FitnessOptions
import com.google.android.gms.fitness.data.DataSet
import com.google.android.gms.fitness.data.DataType
import com.google.android.gms.fitness.data.Field
import com.google.android.gms.fitness.result.DataReadResponse
import com.mirevia.mifitness.dashboard.models.FitnessDataResponseModel
import java.text.DecimalFormat
import java.text.DecimalFormatSymbols
import java.util.Locale

/**
 * This class contains the handlers to receive and read google fit data.
 */
class GoogleFitManager {

    /**
     * This function is used to get the pre-defined fitness options for params to read data
     * from google fit hub.
     */
    fun getFitnessOptions(): FitnessOptions {
        // Every type, delta and aggregate alike, is requested read-only; getTodayData hands this
        // same set to getGoogleAccount, so the account it reads with is tied to these types.
        val options = FitnessOptions.builder()
                .addDataType(DataType.TYPE_STEP_COUNT_DELTA, FitnessOptions.ACCESS_READ)
                .addDataType(DataType.AGGREGATE_ACTIVITY_SUMMARY, FitnessOptions.ACCESS_READ)
                .addDataType(DataType.AGGREGATE_STEP_COUNT_DELTA, FitnessOptions.ACCESS_READ)
                .addDataType(DataType.TYPE_CALORIES_EXPENDED, FitnessOptions.ACCESS_READ)
                .addDataType(DataType.AGGREGATE_CALORIES_EXPENDED, FitnessOptions.ACCESS_READ)
                .addDataType(DataType.TYPE_DISTANCE_DELTA, FitnessOptions.ACCESS_READ)
                .addDataType(DataType.AGGREGATE_DISTANCE_DELTA, FitnessOptions.ACCESS_READ)
                .addDataType(DataType.TYPE_WEIGHT, FitnessOptions.ACCESS_READ)
                .addDataType(DataType.TYPE_HEIGHT, FitnessOptions.ACCESS_READ)
                .build()

        return options
    }

    //--------------------------------------------------------------------------------------
    //getTodayData
    //Helper function to get Today's Data
    //--------------------------------------------------------------------------------------
    private fun getTodayData(context: Context) {
        // Built once so that all three account lookups below use the same options.
        val fitnessOptions = getFitnessOptions()

        // The three reads run asynchronously and independently, so their success callbacks can
        // arrive in any order, each carrying one DataSet for a single type.
        Fitness.getHistoryClient(
                context,
                getGoogleAccount(
                        context,
                        fitnessOptions
                )
        )
                .readDailyTotal(DataType.TYPE_STEP_COUNT_DELTA)
                .addOnSuccessListener { dataSet -> onSuccessReceiveFitnessData(dataSet) }

        //Get historical data for Calorie
        Fitness.getHistoryClient(
                context,
                getGoogleAccount(
                        context,
                        fitnessOptions
                )
        )
                .readDailyTotal(DataType.TYPE_CALORIES_EXPENDED)
                .addOnSuccessListener { dataSet -> onSuccessReceiveFitnessData(dataSet) }


        //Get historical data for Distance
        Fitness.getHistoryClient(
                context,
                getGoogleAccount(
                        context,
                        fitnessOptions
                )
        )
                .readDailyTotal(DataType.TYPE_DISTANCE_DELTA)
                .addOnSuccessListener { dataSet -> onSuccessReceiveFitnessData(dataSet) }
    }

    //--------------------------------------------------------------------------------------
    //getGoogleAccount
    //Helper function to get Google Account
    //--------------------------------------------------------------------------------------
    fun getGoogleAccount(context: Context, fitnessOptions: FitnessOptions?): GoogleSignInAccount {
        // The !! makes a null fitnessOptions throw NullPointerException here, so callers must pass
        // non-null options.
        return GoogleSignIn.getAccountForExtension(context, fitnessOptions!!)
    }

    /**
     * obj is typed Any? so one handler serves both reply kinds; null or any other type is ignored.
     */
    private fun onSuccessReceiveFitnessData(obj: Any?) {
        if (obj is DataSet){
            getDataFromDataSet(obj)
        }else if (obj is DataReadResponse){
            // Totals start at zero because getDataFromDataResponse adds to the model instead of
            // assigning to it.
            val fitnessData = FitnessDataResponseModel()
            fitnessData.calories = 0
            fitnessData.steps = 0
            fitnessData.distance = 0f

            if(obj.buckets != null && obj.buckets.isNotEmpty()) {
                val buckets = obj.buckets
                if (buckets != null && !buckets.isEmpty()) {
                    // Each bucket adds its steps, calories and distance to the same model, so two
                    // buckets with 1200 and 800 steps give 2000.
                    for (bucket in buckets) {
                        var dataSet = bucket.getDataSet(DataType.TYPE_STEP_COUNT_DELTA)
                        getDataFromDataResponse(dataSet,fitnessData)

                        dataSet = bucket.getDataSet(DataType.TYPE_CALORIES_EXPENDED)
                        getDataFromDataResponse(dataSet, fitnessData)

                        dataSet = bucket.getDataSet(DataType.TYPE_DISTANCE_DELTA)
                        getDataFromDataResponse(dataSet, fitnessData)
                    }
                }
            }
        }
    }

    /**
     * Walks every field of every data point and matches fields by name, skipping unmatched fields.
     * A later point overwrites an earlier one, so with one daily total point the model holds that
     * total. Fields it never meets keep the model's initial values.
     */
    fun getDataFromDataSet(dataSet: DataSet): FitnessDataResponseModel{
        val dataPoints = dataSet.dataPoints
        val fitnessData = FitnessDataResponseModel()
        for (dataPoint in dataPoints) {
            for (field in dataPoint.dataType.fields) {
                // The value's text is parsed as a Float; toInt() later truncates toward zero, so
                // 152.9 calories become 152.
                val fieldvalue = dataPoint.getValue(field).toString().toFloat()
                if (field.name.equals(Field.FIELD_STEPS.name)){
                    fitnessData.steps = fieldvalue.toInt()
                }else if(field.name.equals(Field.FIELD_CALORIES.name)){
                    fitnessData.calories = fieldvalue.toInt()
                }else if (field.name.equals(Field.FIELD_DISTANCE.name)){
                    // '.' as decimal separator so the formatted text parses back in every locale
                    val decimalFormatter = DecimalFormat("#.##", DecimalFormatSymbols(Locale.US))
                    // "#.##" keeps at most two decimals with DecimalFormat's default half-even
                    // rounding, so 1234.5678 becomes "1234.57" and then 1234.57f.
                    val updateValue = decimalFormatter.format(fieldvalue).toFloat()
                    fitnessData.distance = updateValue
                }
            }
        }
        return fitnessData
    }

    /**
     * Adds each matched field into the passed model and returns that same instance, so the caller
     * must start it at zero and can chain calls across buckets.
     */
    fun getDataFromDataResponse(dataSet: DataSet, fitnessData: FitnessDataResponseModel): FitnessDataResponseModel{
        val dataPoints = dataSet.dataPoints
        for (dataPoint in dataPoints) {
            for (field in dataPoint.dataType.fields) {
                val fieldvalue = dataPoint.getValue(field).toString().toFloat()
                if (field.name.equals(Field.FIELD_STEPS.name)){
                    fitnessData.steps = fitnessData.steps + fieldvalue.toInt()
                }else if(field.name.equals(Field.FIELD_CALORIES.name)){
                    fitnessData.calories = fitnessData.calories + fieldvalue.toInt()
                }else if (field.name.equals(Field.FIELD_DISTANCE.name)){
                    // '.' as decimal separator so the formatted text parses back in every locale
                    val decimalFormatter = DecimalFormat("#.##", DecimalFormatSymbols(Locale.US))
                    // The running sum is rounded after each addition: 1.234 gives 1.23, then
                    // adding 2.5 gives 3.73.
                    val updateValue =
                            decimalFormatter.format(fieldvalue + fitnessData.distance).toFloat()
                    fitnessData.distance = updateValue
                }
            }
        }
        return fitnessData
    }
}
