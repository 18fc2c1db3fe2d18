package uk.co.lanbetro.core.model

import java.io.File

/** What completing a trail unlocks. */
class Reward(val trailId: String, val title: String, val description: String, val image: File?)
