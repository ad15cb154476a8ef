package com.mirevia.mifitness.dashboard.views

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.mirevia.mifitness.dashboard.DashboardViewModel

// Item content for the workouts list: shows the activity at the given index.
internal fun WorkoutItemContent(dashboardViewModel: DashboardViewModel): @Composable LazyItemScope.(Int) -> Unit =
    { index ->
        val activity = dashboardViewModel.activities.value[index]
        WorkOutItemView(activity)
    }
