/*
 * Mutable step, calorie and distance values, each starting at zero.
 */
package com.mirevia.mifitness.dashboard.models

class FitnessDataResponseModel {
    var steps: Int=0
    var calories: Int=0
    var distance: Float=0.0f

}
