/*
 * Sends HTTP requests to the backend with OkHttp and wraps each outcome in Result, a type the
 * identity service's callbacks also use. Each companion function builds a fresh OkHttpClient and
 * runs its call synchronously. It turns I/O failures and non-2xx statuses into Error, and
 * otherwise returns the body text as Success. The bearer token is taken from Prefs, as is the base
 * URL for the report calls. post sends either a JSON body built from params or a fixed
 * client-credentials form.
 */
package com.mirevia.mifitness.network

import com.google.gson.Gson
import com.mirevia.mifitness.dashboard.models.MeasurementDTO
import com.mirevia.mifitness.system.Prefs
import java.io.IOException
import okhttp3.FormBody
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

class MIService{

    /**
     * Carries either a payload or the exception that stopped a call. Because R is covariant,
     * Error, typed as Result<Nothing>, fits wherever any Result<T> is expected.
     */
    sealed class Result<out R> {
        data class Success<out T>(val data: T) : Result<T>()
        data class Error(val exception: Exception) : Result<Nothing>()
    }

    companion object
{

    // Sends a GET request to url, with params appended as a query string. Keys and values are
    // written with their toString text. For example, {a=1, b=2} gives "?a=1&b=2", because '&' goes
    // between entries and is skipped after the last one.
    suspend fun get(
        method: String? = null,
        url: String? = null,
        params: Map<String, Any>? = null,
        token: String? = null
    ): Result<String> {
        val builder = StringBuilder()
        if (url != null) {
            builder.append(url)

        }
        if (params != null) {

            // The '?' is added for any non-null map, so an empty map leaves a bare '?' at the end
            // of the URL.
            builder.append("?")
            params.entries.forEachIndexed { index, it ->
                builder.append(it.key)
                builder.append("=")
                builder.append(it.value)

                if (index+1 != params.size) {
                    builder.append("&")
                }
            }

        }

        // An explicit token wins; when none is given, the token stored in Prefs is used instead.
        val token = token ?: Prefs.token.toString()

        println(builder.toString())

        // Each call builds a new client. The suspend modifier alone does not move the blocking
        // execute off the caller's thread.
        val client = OkHttpClient()

        val request: Request = Request.Builder()
            .url(builder.toString())
            .get()
            .header("Authorization","Bearer ${token}")
            .build()

        // execute() blocks the calling thread until the response arrives. Network failures return
        // Error, as does any non-2xx status. The use block closes the response on every path.
        val response = try { client.newCall(request).execute() } catch (e: IOException) { return Result.Error(e) }
        response.use {
            if (!response.isSuccessful) {
                println("_________________ERROR_______________")
                println(response)
                println("_____________________________________")
                return Result.Error(IOException("Unexpected code $response"))
            }

            // The body is read fully into a string while the response is still open inside use.
            return Result.Success(response.body!!.string())
        }
    }
    suspend fun post(
        type:String = "json",
        method: String? = null,
        url: String? = null,
        params: Map<String, Any>? = null,
        isDev:Boolean = false
    ): Result<String> {
        val clientId : String
        val clientSecret: String
        // isDev picks which client credentials are sent, and only the form body below uses them.
        if (isDev) {
            clientId = "YOUR_DEV_CLIENT_ID"
            clientSecret = "YOUR_DEV_CLIENT_SECRET"
        }
        else{
            clientId = "YOUR_CLIENT_ID"
            clientSecret = "YOUR_CLIENT_SECRET"
        }

        val urlBuilder = StringBuilder()
        if (url != null) {
            urlBuilder.append(url)
        }

        lateinit var formBody: RequestBody

        // A json body needs params; the fixed form is built whether or not params are given.
        if (params != null || type != "json")
        {
            // Inside this branch params is non-null. Each entry goes through JSONObject.put, so
            // {a=1, b="x"} becomes {"a":1,"b":"x"}.
            if (type == "json") {

                val jsonObject = JSONObject()
                params?.forEach {
                    jsonObject.put(it.key, it.value)
                }
                val jsonString = jsonObject.toString()
                formBody = jsonString
                    .toRequestBody("application/json; charset=utf-8".toMediaTypeOrNull())

            }else{
                // Any type other than "json" sends this fixed client-credentials grant for scope
                // identityapi, and params are ignored.
                formBody = FormBody.Builder()
                    .add("client_id", clientId)
                    .add("client_secret", clientSecret)
                    .add("scope", "identityapi")
                    .add("grant_type", "client_credentials")
                    .build()
            }
        }

        // Unlike get, post adds no Authorization header.
        val request = Request.Builder()
            .url(urlBuilder.toString())
            .post(formBody)
            .build()

        val client = OkHttpClient()

        // A network failure returns Error with the IOException itself, while a non-2xx status
        // returns Error with the response's text in its message.
        val response = try { client.newCall(request).execute() } catch (e: IOException) { return Result.Error(e) }
        response.use {
            if (!response.isSuccessful) {
                println("_________________ERROR_______________")
                println(response)
                println("_____________________________________")
                return Result.Error(IOException("Unexpected code $response"))
            }else{
                println("_________________Success_______________")
            }

            return Result.Success(response.body!!.string())
        }
    }

    suspend fun saveReport(
        name: String,
        value: Int
    ): Result<String> {
        // Wraps the single measurement in a one-element list so the body is a JSON array, the same
        // shape saveReports sends to the same endpoint.
        val reports = listOf(
            MeasurementDTO(
                MeasurementValue = value,
                MeasurementName = name
            )
        )
        val jsonServer = Gson().toJson(reports)
        val requestBody = jsonServer.toRequestBody("application/json; charset=utf-8".toMediaTypeOrNull())

        val request = Request.Builder()
            .url("${Prefs.serviceProvider}/HealthAndWellbeing/FitnessReport/SaveReport")
            .post(requestBody)
            .header("Content-Type","application/json")
            .header("Authorization","Bearer ${Prefs.token}")
            .build()

        val client = OkHttpClient()
        val response = try { client.newCall(request).execute() } catch (e: IOException) { return Result.Error(e) }

        response.use {
            if (!response.isSuccessful) {
                println("_________________ERROR_______________")
                println(response)
                println("_____________________________________")
                return Result.Error(IOException("Unexpected code $response"))
            }else{
                println("_________________Success_______________")
            }

            return Result.Success(response.body!!.string())
        }
    }

    suspend fun saveReports(
        measurementDTO: ArrayList<MeasurementDTO>
    ): Result<String> {
        // Serializes the caller's list as given, so an empty list is sent as [].
        val jsonServer = Gson().toJson(measurementDTO)
        val requestBody = jsonServer.toRequestBody("application/json; charset=utf-8".toMediaTypeOrNull())

        val request = Request.Builder()
            .url("${Prefs.serviceProvider}/HealthAndWellbeing/FitnessReport/SaveReport")
            .post(requestBody)
            .header("Content-Type","application/json")
            .header("Authorization","Bearer ${Prefs.token}")
            .build()

        val client = OkHttpClient()
        val response = try { client.newCall(request).execute() } catch (e: IOException) { return Result.Error(e) }

        response.use {
            if (!response.isSuccessful) {
                println("_________________ERROR_______________")
                println(response)
                println("_____________________________________")
                return Result.Error(IOException("Unexpected code $response"))
            }else{
                println("_________________Success_______________")
            }

            return Result.Success(response.body!!.string())
        }
    }
}


}
