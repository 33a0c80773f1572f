package app.ui.plugins

/** What a run card or a home item stands for, which also picks its icon. */
enum class IconSet { SCENARIO, CHAIN }
