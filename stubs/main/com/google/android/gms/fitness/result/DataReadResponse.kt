// Stand-in for Google Fit (play-services-fitness), which needs a device and a Google service that
// can't be had here. Written from the app's calls; only the members the app uses.
package com.google.android.gms.fitness.result

import com.google.android.gms.fitness.data.Bucket
import com.google.android.gms.fitness.data.DataSet

/** A bucketed read fills [buckets] (dataSets empty); an unbucketed one fills [dataSets] (buckets empty). */
class DataReadResponse internal constructor(val buckets: List<Bucket>, val dataSets: List<DataSet>)
