/*
 * Holds the dashboard's Compose state: body measures, daily steps and calories, workouts, the
 * user's name and image, and a signout LiveData that the activity observes. The activity feeds it
 * through the on...Change setters, while getProfile, setFitnessReport and setFitnessReports call
 * MIService on IO coroutines in viewModelScope. Name and profile image start from Prefs and are
 * written back to Prefs when the profile loads, so the next launch shows the saved values at once.
 */
package com.mirevia.mifitness.dashboard

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.google.gson.Gson
import com.mirevia.mifitness.dashboard.models.FitnessDataResponseModel
import com.mirevia.mifitness.dashboard.models.MeasurementDTO
import com.mirevia.mifitness.dashboard.models.PersonalInfo
import com.mirevia.mifitness.dashboard.models.WorkOut
import com.mirevia.mifitness.network.MIService
import com.mirevia.mifitness.system.Prefs
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.json.JSONObject

class DashboardViewModel : ViewModel() {

    val height: MutableState<Float> = mutableStateOf(0f)
    val weight: MutableState<Int> = mutableStateOf(0)
    val kcal: MutableState<Int> = mutableStateOf(0)
    val steps: MutableState<Int> = mutableStateOf(0)
    var workouts: List<WorkOut> = ArrayList()
    var activities: MutableState<ArrayList<WorkOut>> = mutableStateOf(ArrayList())
    /**
     * DashboardActivity observes this and starts the end-session flow only when the value is true.
     */
    var signout: MutableLiveData<Boolean> = MutableLiveData()
    val fitnessData : MutableState<FitnessDataResponseModel> = mutableStateOf(FitnessDataResponseModel())
    val name = mutableStateOf(Prefs.name)
    val profileImage = mutableStateOf(Prefs.profile)

    /**
     * Keeps kcal and steps matched to the model. The activity passes the same model instance every
     * time, and mutableStateOf compares with equals by default, so this write does not notify
     * readers of fitnessData; the separate Int states do change whenever the values differ.
     */
    fun onfitnessDataChange(
        fitnessData: FitnessDataResponseModel
    ) {
        this.fitnessData.value = fitnessData
        onKCalChange(fitnessData.calories)
        onStepsChange(fitnessData.steps)
    }

    fun onWorkoutchange(workOuts: ArrayList<WorkOut>) {
        activities.value = workOuts
    }

    fun onWeightChange(value: Int) {
        weight.value = value
    }

    fun onHeightChange(value: Float) {
        height.value = value
    }

    fun onKCalChange(value: Int) {
        kcal.value = value
    }

    fun onStepsChange(value: Int) {
        steps.value = value
    }

    // Keeps only the first name; a name without a space is kept whole
    private fun onNameChange(name: String){
        this.name.value = name.substringBefore(" ")
        Prefs.name = this.name.value
    }

    private fun onProfileChange(url: String){
        // For example, url "x" stores contentProvider + "x/" + dbSchema; Prefs.profile keeps this
        // full string, not the raw url.
        profileImage.value = Prefs.contentProvider+url + "/" + Prefs.dbSchema
        Prefs.profile = profileImage.value
    }

    /**
     * Fetches the profile on Dispatchers.IO; any failure is only printed, which leaves the name
     * and image loaded from Prefs.
     */
    fun getProfile(){
        viewModelScope.launch(Dispatchers.IO){
            val result = MIService.get(url = Prefs.mobileProvider+"/profile")
            if(result is MIService.Result.Success){
                // A body that is not JSON, lacks "data" or "personalInfo", or has no image or name
                // is treated as an error.
                try {
                    val profileJson = JSONObject(result.data).getJSONObject("data").getJSONObject("personalInfo")
                    val profile = Gson().fromJson(profileJson.toString(), PersonalInfo::class.java)
                    // The image is set before the name, so an exception while setting the image
                    // leaves the name unchanged.
                    onProfileChange(profile.imageUrl)
                    onNameChange(profile.employeeName)
                } catch (e: Exception) {
                    println("error getting profile")
                }
            }else{
                println("error getting profile")
            }
        }
    }

    /**
     * Sends every per-activity minute total in one call; the result is only printed, with no
     * retry.
     */
    fun setFitnessReports(measurementDTO: ArrayList<MeasurementDTO>){
        viewModelScope.launch(Dispatchers.IO){
            val result = MIService.saveReports(measurementDTO)
            if(result is MIService.Result.Success){
                println("FItness Data Saved for activities")
            }else{
                println("Error saving data to server for activity activities")
            }
        }
    }

    /**
     * Each call launches its own coroutine without waiting, so several reports can be in flight at
     * once; failures are only printed.
     */
    fun setFitnessReport(name: String, value: Int){
        viewModelScope.launch(Dispatchers.IO){
            val result = MIService.saveReport(name, value)
            if(result is MIService.Result.Success){
                println("FItness Data Saved for $name")
            }else{
                println("Error saving data to server for activity $name")
            }
        }
    }
}
