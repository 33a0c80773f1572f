package app.ui.plugins

/** How far a chain's runs have covered its links, as a [ChainBundle] carries it. */
class ChainCoverageState
