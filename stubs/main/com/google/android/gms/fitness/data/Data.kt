// Stand-in for Google Fit (play-services-fitness), which needs a device and a Google service that
// can't be had here. Written from the app's calls; only the members the app uses.
package com.google.android.gms.fitness.data

import java.util.concurrent.TimeUnit

/** A named quantity of a [DataType]; [format] is [FORMAT_INT32] or [FORMAT_FLOAT]. */
class Field(val name: String, val format: Int) {
    override fun toString() = name

    companion object {
        const val FORMAT_INT32 = 1
        const val FORMAT_FLOAT = 2
        @JvmField val FIELD_STEPS = Field("steps", FORMAT_INT32)
        @JvmField val FIELD_CALORIES = Field("calories", FORMAT_FLOAT)
        /** Metres. */
        @JvmField val FIELD_DISTANCE = Field("distance", FORMAT_FLOAT)
        /** Kilograms. */
        @JvmField val FIELD_WEIGHT = Field("weight", FORMAT_FLOAT)
        /** Metres. */
        @JvmField val FIELD_HEIGHT = Field("height", FORMAT_FLOAT)
        /** Activity code (an int, see FitnessDevice.activityCode). */
        @JvmField val FIELD_ACTIVITY = Field("activity", FORMAT_INT32)
        /** Milliseconds. */
        @JvmField val FIELD_DURATION = Field("duration", FORMAT_INT32)
        @JvmField val FIELD_NUM_SEGMENTS = Field("num_segments", FORMAT_INT32)
    }
}

/** A kind of data. [scope] is the OAuth scope family ("activity", "location" or "body"). */
class DataType internal constructor(val name: String, val fields: List<Field>, internal val scope: String) {
    override fun toString() = "DataType{$name$fields}"

    companion object {
        @JvmField val TYPE_STEP_COUNT_DELTA = DataType("com.google.step_count.delta", listOf(Field.FIELD_STEPS), "activity")
        @JvmField val TYPE_CALORIES_EXPENDED = DataType("com.google.calories.expended", listOf(Field.FIELD_CALORIES), "activity")
        @JvmField val TYPE_DISTANCE_DELTA = DataType("com.google.distance.delta", listOf(Field.FIELD_DISTANCE), "location")
        @JvmField val TYPE_WEIGHT = DataType("com.google.weight", listOf(Field.FIELD_WEIGHT), "body")
        @JvmField val TYPE_HEIGHT = DataType("com.google.height", listOf(Field.FIELD_HEIGHT), "body")
        @JvmField val AGGREGATE_ACTIVITY_SUMMARY = DataType("com.google.activity.summary",
            listOf(Field.FIELD_ACTIVITY, Field.FIELD_DURATION, Field.FIELD_NUM_SEGMENTS), "activity")
        // The aggregate of a delta type is the same type (its points are summed).
        @JvmField val AGGREGATE_STEP_COUNT_DELTA = TYPE_STEP_COUNT_DELTA
        @JvmField val AGGREGATE_CALORIES_EXPENDED = TYPE_CALORIES_EXPENDED
        @JvmField val AGGREGATE_DISTANCE_DELTA = TYPE_DISTANCE_DELTA
    }
}

/** One field's value. toString() is the plain number: "4321" for an int field, "2750.0" for a float one. */
class Value internal constructor(val format: Int, private val number: Number) {
    fun asInt(): Int = number.toInt()
    fun asFloat(): Float = number.toFloat()
    override fun toString() = if (format == Field.FORMAT_INT32) number.toInt().toString() else number.toFloat().toString()
}

class DataPoint internal constructor(val dataType: DataType, private val start: Long, private val end: Long, values: List<Number>) {
    private val values = dataType.fields.mapIndexed { i, f -> Value(f.format, values[i]) }

    /** Throws IllegalArgumentException for a field that is not one of dataType.fields. */
    fun getValue(field: Field): Value {
        val i = dataType.fields.indexOf(field)
        require(i >= 0) { "$field is not a field of $dataType" }
        return values[i]
    }

    fun getStartTime(unit: TimeUnit): Long = unit.convert(start, TimeUnit.MILLISECONDS)
    fun getEndTime(unit: TimeUnit): Long = unit.convert(end, TimeUnit.MILLISECONDS)
    internal val endMillis get() = end
    override fun toString() = "DataPoint{${dataType.name} $start-$end $values}"
}

class DataSet internal constructor(val dataType: DataType, val dataPoints: List<DataPoint>) {
    val isEmpty: Boolean get() = dataPoints.isEmpty()
    override fun toString() = "DataSet{${dataType.name} $dataPoints}"
}

/** One activity segment of a bucketed read. [getDataSet] never returns null: an empty set when nothing is there. */
class Bucket internal constructor(val activity: String, private val start: Long, private val end: Long, private val sets: List<DataSet>) {
    fun getStartTime(unit: TimeUnit): Long = unit.convert(start, TimeUnit.MILLISECONDS)
    fun getEndTime(unit: TimeUnit): Long = unit.convert(end, TimeUnit.MILLISECONDS)
    val dataSets: List<DataSet> get() = sets
    fun getDataSet(dataType: DataType): DataSet = sets.firstOrNull { it.dataType == dataType } ?: DataSet(dataType, emptyList())
    override fun toString() = "Bucket{$activity $start-$end}"
}
