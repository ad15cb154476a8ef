// Stand-in for Google Fit (play-services-fitness), which needs a device and a Google service that
// can't be had here. Written from the app's calls; only the members the app uses.
package com.google.android.gms.fitness.request

import com.google.android.gms.fitness.data.DataPoint
import com.google.android.gms.fitness.data.DataType
import java.util.concurrent.TimeUnit

fun interface OnDataPointListener {
    fun onDataPoint(dataPoint: DataPoint)
}

/** The stand-in's sensor points arrive as they are recorded, so the sampling rate is not kept. */
class SensorRequest private constructor(val dataType: DataType) {
    class Builder {
        private var type: DataType? = null
        fun setDataType(dataType: DataType) = apply { type = dataType }
        fun setSamplingRate(interval: Long, unit: TimeUnit) = this
        fun build() = SensorRequest(checkNotNull(type) { "setDataType was not called" })
    }
}

/**
 * [limit] 0 means no limit. [bucketMinMillis] is null unless bucketByActivitySegment was called.
 * Everything is on the device here, so enableServerQueries changes nothing.
 */
class DataReadRequest private constructor(
    val dataTypes: List<DataType>, val startMillis: Long, val endMillis: Long,
    val limit: Int, val bucketMinMillis: Long?,
) {
    class Builder {
        private val types = mutableListOf<DataType>()
        private var start = -1L
        private var end = -1L
        private var limit = 0
        private var bucketMin: Long? = null

        fun read(dataType: DataType) = apply { if (dataType !in types) types += dataType }
        fun enableServerQueries() = this
        fun setTimeRange(start: Long, end: Long, unit: TimeUnit) = apply {
            this.start = unit.toMillis(start); this.end = unit.toMillis(end)
        }
        fun setLimit(limit: Int) = apply { require(limit > 0) { "limit must be positive" }; this.limit = limit }
        fun bucketByActivitySegment(minDuration: Int, unit: TimeUnit) = apply { bucketMin = unit.toMillis(minDuration.toLong()) }

        fun build(): DataReadRequest {
            check(types.isNotEmpty()) { "nothing to read: call read(dataType)" }
            check(start in 1..end) { "setTimeRange must give 0 < start <= end" }
            return DataReadRequest(types.toList(), start, end, limit, bucketMin)
        }
    }
}
