// Stand-in for React Native's ReleaseLevel (stubs/host).
package com.facebook.react.common

enum class ReleaseLevel { EXPERIMENTAL, CANARY, STABLE }
