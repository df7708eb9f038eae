package com.weather.pangea.time

/**
 * A part of a storyboard: [frames] frames spread evenly from the part's start to [span] after it
 * (first frame at the start, last at the end). A part with no frames only adds time.
 */
data class FrameSpan(val frames: Int, val span: TimeSpan)
