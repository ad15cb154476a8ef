/*
 * Named measurement with a nullable integer value and a report date.
 */
package com.mirevia.mifitness.dashboard.models

import java.text.SimpleDateFormat
import java.util.Date

data class MeasurementDTO(
    var MeasurementName : String,
    var MeasurementValue: Int?,
    val ReportDate :  String = SimpleDateFormat("yyyy-MM-dd").format(Date()),
)
