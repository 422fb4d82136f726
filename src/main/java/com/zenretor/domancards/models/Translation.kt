package com.zenretor.domancards.models

data class Translation(
    var id: Long = 0,
    var extId: String = "",
    var language: String = "",
    var value: String = "",
    var audioFile: String = ""
) {
    var recordedAudioFile: String = ""
}
