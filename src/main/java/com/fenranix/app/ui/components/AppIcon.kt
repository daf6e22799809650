/*
 * Turns short string names into Material vector icons and draws them as decorative Compose icons.
 * iconFor is a flat lookup, and several names share one icon: "stream" and "rows" both map to
 * ViewList, "cpu" and "chip" to Memory, and "gallery" and "grid" to GridView. The Int overload of
 * AppIcon merges its alias parameters. An Unspecified colour counts as not given, so tint wins
 * over color, which wins over fill, and size wins over sizeDp before the value becomes Dp. For
 * example, color = Red with sizeDp = 20 resolves to Red at 20.dp. It then calls the Dp overload,
 * which the compiler picks because the fourth argument is Dp? rather than Int?. That overload does
 * the drawing, so the conversion happens only once.
 */
package com.fenranix.app.ui.components

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Chat
import androidx.compose.material.icons.automirrored.filled.InsertDriveFile
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowLeft
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material.icons.automirrored.filled.Logout
import androidx.compose.material.icons.automirrored.filled.MenuBook
import androidx.compose.material.icons.automirrored.filled.Send
import androidx.compose.material.icons.automirrored.filled.Sort
import androidx.compose.material.icons.automirrored.filled.StickyNote2
import androidx.compose.material.icons.automirrored.filled.ViewList
import androidx.compose.material.icons.filled.AccessTime
import androidx.compose.material.icons.filled.AccountBalanceWallet
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Alarm
import androidx.compose.material.icons.filled.AutoAwesome
import androidx.compose.material.icons.filled.AutoFixHigh
import androidx.compose.material.icons.filled.CalendarMonth
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Cloud
import androidx.compose.material.icons.filled.Code
import androidx.compose.material.icons.filled.ContentCopy
import androidx.compose.material.icons.filled.DarkMode
import androidx.compose.material.icons.filled.DeleteOutline
import androidx.compose.material.icons.filled.Description
import androidx.compose.material.icons.filled.Download
import androidx.compose.material.icons.filled.DragIndicator
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.Email
import androidx.compose.material.icons.filled.EmojiEvents
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.filled.FavoriteBorder
import androidx.compose.material.icons.filled.FileUpload
import androidx.compose.material.icons.filled.Folder
import androidx.compose.material.icons.filled.FolderZip
import androidx.compose.material.icons.filled.GraphicEq
import androidx.compose.material.icons.filled.GridView
import androidx.compose.material.icons.filled.Groups
import androidx.compose.material.icons.filled.History
import androidx.compose.material.icons.filled.HourglassEmpty
import androidx.compose.material.icons.filled.Image
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material.icons.filled.Link
import androidx.compose.material.icons.filled.LocalFireDepartment
import androidx.compose.material.icons.filled.LocalOffer
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.Map
import androidx.compose.material.icons.filled.Memory
import androidx.compose.material.icons.filled.Mic
import androidx.compose.material.icons.filled.MoreHoriz
import androidx.compose.material.icons.filled.Movie
import androidx.compose.material.icons.filled.MusicNote
import androidx.compose.material.icons.filled.NotificationsActive
import androidx.compose.material.icons.filled.Notifications
import androidx.compose.material.icons.filled.Pause
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.PictureAsPdf
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Public
import androidx.compose.material.icons.filled.PushPin
import androidx.compose.material.icons.filled.Quiz
import androidx.compose.material.icons.filled.RadioButtonUnchecked
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.Restaurant
import androidx.compose.material.icons.filled.School
import androidx.compose.material.icons.filled.Science
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material.icons.filled.Share
import androidx.compose.material.icons.filled.Shield
import androidx.compose.material.icons.filled.SkipNext
import androidx.compose.material.icons.filled.SkipPrevious
import androidx.compose.material.icons.filled.Star
import androidx.compose.material.icons.filled.Stop
import androidx.compose.material.icons.filled.Timer
import androidx.compose.material.icons.filled.Toll
import androidx.compose.material.icons.filled.Vibration
import androidx.compose.material.icons.filled.Visibility
import androidx.compose.material.icons.filled.VisibilityOff
import androidx.compose.material.icons.filled.Wifi
import androidx.compose.material.icons.filled.Work
import androidx.compose.material.icons.filled.WorkspacePremium
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.takeOrElse
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

// Maps the app's icon names to Material icons; unknown names fall back to an empty circle.
fun iconFor(name: String): ImageVector = when (name) {
    "heart-filled" -> Icons.Filled.Favorite
    "sparkle" -> Icons.Filled.AutoAwesome
    "check-circle" -> Icons.Filled.CheckCircle
    "beaker" -> Icons.Filled.Science
    "eye-off" -> Icons.Filled.VisibilityOff
    "folder" -> Icons.Filled.Folder
    "logout" -> Icons.AutoMirrored.Filled.Logout
    "search" -> Icons.Filled.Search
    "bell-ring" -> Icons.Filled.NotificationsActive
    "shield" -> Icons.Filled.Shield
    "stream" -> Icons.AutoMirrored.Filled.ViewList
    "tomato" -> Icons.Filled.Timer
    "trophy" -> Icons.Filled.EmojiEvents
    "upload" -> Icons.Filled.FileUpload
    "wallet" -> Icons.Filled.AccountBalanceWallet
    "archive" -> Icons.Filled.FolderZip
    "chevron-right" -> Icons.AutoMirrored.Filled.KeyboardArrowRight
    "skip-forward" -> Icons.Filled.SkipNext
    "gallery" -> Icons.Filled.GridView
    "calendar" -> Icons.Filled.CalendarMonth
    "cpu" -> Icons.Filled.Memory
    "doc" -> Icons.Filled.Description
    "eye" -> Icons.Filled.Visibility
    "map" -> Icons.Filled.Map
    "mic" -> Icons.Filled.Mic
    "pdf" -> Icons.Filled.PictureAsPdf
    "pin" -> Icons.Filled.PushPin
    "tag" -> Icons.Filled.LocalOffer
    "bell" -> Icons.Filled.Notifications
    "book" -> Icons.AutoMirrored.Filled.MenuBook
    "chat" -> Icons.AutoMirrored.Filled.Chat
    "chip" -> Icons.Filled.Memory
    "code" -> Icons.Filled.Code
    "copy" -> Icons.Filled.ContentCopy
    "drag" -> Icons.Filled.DragIndicator
    "edit" -> Icons.Filled.Edit
    "file" -> Icons.AutoMirrored.Filled.InsertDriveFile
    "grid" -> Icons.Filled.GridView
    "link" -> Icons.Filled.Link
    "lock" -> Icons.Filled.Lock
    "mail" -> Icons.Filled.Email
    "moon" -> Icons.Filled.DarkMode
    "more" -> Icons.Filled.MoreHoriz
    "note" -> Icons.AutoMirrored.Filled.StickyNote2
    "play" -> Icons.Filled.PlayArrow
    "plus" -> Icons.Filled.Add
    "rows" -> Icons.AutoMirrored.Filled.ViewList
    "send" -> Icons.AutoMirrored.Filled.Send
    "sort" -> Icons.AutoMirrored.Filled.Sort
    "star" -> Icons.Filled.Star
    "stop" -> Icons.Filled.Stop
    "sync" -> Icons.Filled.Refresh
    "user" -> Icons.Filled.Person
    "wifi" -> Icons.Filled.Wifi
    "alarm" -> Icons.Filled.Alarm
    "audio" -> Icons.Filled.MusicNote
    "check" -> Icons.Filled.Check
    "clock" -> Icons.Filled.AccessTime
    "close" -> Icons.Filled.Close
    "cloud" -> Icons.Filled.Cloud
    "coins" -> Icons.Filled.Toll
    "crown" -> Icons.Filled.WorkspacePremium
    "flame" -> Icons.Filled.LocalFireDepartment
    "globe" -> Icons.Filled.Public
    "heart" -> Icons.Filled.FavoriteBorder
    "image" -> Icons.Filled.Image
    "magic" -> Icons.Filled.AutoFixHigh
    "pause" -> Icons.Filled.Pause
    "share" -> Icons.Filled.Share
    "trash" -> Icons.Filled.DeleteOutline
    "users" -> Icons.Filled.Groups
    "video" -> Icons.Filled.Movie
    "waves" -> Icons.Filled.GraphicEq
    "vibrate" -> Icons.Filled.Vibration
    "chevron-down" -> Icons.Filled.KeyboardArrowDown
    "chevron-left" -> Icons.AutoMirrored.Filled.KeyboardArrowLeft
    "graduation" -> Icons.Filled.School
    "utensils" -> Icons.Filled.Restaurant
    "history" -> Icons.Filled.History
    "hourglass" -> Icons.Filled.HourglassEmpty
    "assignment" -> Icons.Filled.Quiz
    "download" -> Icons.Filled.Download
    "settings" -> Icons.Filled.Settings
    "briefcase" -> Icons.Filled.Work
    "skip-back" -> Icons.Filled.SkipPrevious
    else -> Icons.Filled.RadioButtonUnchecked
}

/**
 * Renders the icon mapped by [iconFor]; a non-null [size] in dp is applied on top of [modifier].
 * Callers name the colour [tint], [color] or [fill] and the size [size] or [sizeDp]; the first one given counts.
 */
@Composable
fun AppIcon(
    name: String,
    modifier: Modifier? = Modifier,
    tint: Color = Color.Unspecified,
    size: Int? = null,
    color: Color = Color.Unspecified,
    fill: Color = Color.Unspecified,
    sizeDp: Int? = null
) = AppIcon(name, modifier, tint.takeOrElse { color.takeOrElse { fill } }, (size ?: sizeDp)?.dp)

/** [AppIcon] with its size in [Dp]. */
@Composable
fun AppIcon(name: String, modifier: Modifier? = Modifier, tint: Color = Color.Unspecified, size: Dp?, color: Color = Color.Unspecified) {
    // A null modifier is replaced by the empty Modifier, so callers may pass null without a null
    // check, and the optional size is then appended to whichever chain results. When size is null,
    // no size modifier is added and the icon keeps whatever size the Icon composable or the
    // caller's modifier gives it.
    val m = modifier ?: Modifier
    // contentDescription is null, so accessibility services treat the icon as decorative and
    // announce nothing. Any meaning must come from surrounding text. If tint and color are both
    // Color.Unspecified, the Unspecified tint reaches Icon, and Material3 Icon then draws the
    // vector with no tint applied. Because the Int overload passes its merged colour as tint, the
    // color parameter here only takes effect when this Dp overload is called directly.
    Icon(
        imageVector = iconFor(name),
        contentDescription = null,
        modifier = if (size != null) m.size(size) else m,
        tint = tint.takeOrElse { color }
    )
}
