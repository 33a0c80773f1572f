package ge.devtool.app.ui.chrome

/** Where and how large a [MovableDialogBox] opens: centred, sized by its [geometry]. */
data class DialogPlacement(val geometry: DialogGeometry)
