package livecore

// SKELETON (feed issue).
enum class CoverStyle { BLANK_LOADING }
