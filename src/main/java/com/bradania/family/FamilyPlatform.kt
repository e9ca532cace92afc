package com.bradania.family

enum class FamilyPlatform {
    IOS,
    ANDROID,
    DESKTOP,
}
