package app.ui.plugins

/** What the workspace's top bar gets besides the workspace state: the project's git [source], if any. */
class DevicePanelParams(val source: ChainLinkSession?)
