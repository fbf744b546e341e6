/*
 * Maps icon names to Android drawable resource IDs in three size sets and picks one by the
 * requested size. The three maps hold the same 24 keys in the same order, each pointing at its own
 * drawable variant. resolve first rewrites a few alias names, then chooses a map from the size in
 * dp, then looks up the key. Because every map shares one key set, a name that resolves at one
 * size resolves at every size.
 */
package app.ralritix.drop

object BrandIconResources {
  /**
   * Unsuffixed drawables, which resolve uses for sizes above 16 and below 28 dp, including the
   * default of 24. linkedMapOf keeps this listing order when the map is iterated.
   */
  val all: Map<String, Int> = linkedMapOf(
    "send" to R.drawable.md_icon_send,
    "receive" to R.drawable.md_icon_receive,
    "bluetooth" to R.drawable.md_icon_bluetooth,
    "wifi" to R.drawable.md_icon_wifi,
    "all" to R.drawable.md_icon_all,
    "contacts" to R.drawable.md_icon_contacts,
    "mac_laptop" to R.drawable.md_icon_mac_laptop,
    "mac_desktop" to R.drawable.md_icon_mac_desktop,
    "phone" to R.drawable.md_icon_phone,
    "folder" to R.drawable.md_icon_folder,
    "file" to R.drawable.md_icon_file,
    "photo" to R.drawable.md_icon_photo,
    "settings" to R.drawable.md_icon_settings,
    "sliders" to R.drawable.md_icon_sliders,
    "menubar" to R.drawable.md_icon_menubar,
    "refresh" to R.drawable.md_icon_refresh,
    "open" to R.drawable.md_icon_open,
    "search" to R.drawable.md_icon_search,
    "done" to R.drawable.md_icon_done,
    "close" to R.drawable.md_icon_close,
    "add" to R.drawable.md_icon_add,
    "home" to R.drawable.md_icon_home,
    "back" to R.drawable.md_icon_back,
    "next" to R.drawable.md_icon_next,
  )

  /**
   * Drawables with the _small suffix, chosen for sizes of 16 dp or less.
   */
  val small: Map<String, Int> = linkedMapOf(
    "send" to R.drawable.md_icon_send_small,
    "receive" to R.drawable.md_icon_receive_small,
    "bluetooth" to R.drawable.md_icon_bluetooth_small,
    "wifi" to R.drawable.md_icon_wifi_small,
    "all" to R.drawable.md_icon_all_small,
    "contacts" to R.drawable.md_icon_contacts_small,
    "mac_laptop" to R.drawable.md_icon_mac_laptop_small,
    "mac_desktop" to R.drawable.md_icon_mac_desktop_small,
    "phone" to R.drawable.md_icon_phone_small,
    "folder" to R.drawable.md_icon_folder_small,
    "file" to R.drawable.md_icon_file_small,
    "photo" to R.drawable.md_icon_photo_small,
    "settings" to R.drawable.md_icon_settings_small,
    "sliders" to R.drawable.md_icon_sliders_small,
    "menubar" to R.drawable.md_icon_menubar_small,
    "refresh" to R.drawable.md_icon_refresh_small,
    "open" to R.drawable.md_icon_open_small,
    "search" to R.drawable.md_icon_search_small,
    "done" to R.drawable.md_icon_done_small,
    "close" to R.drawable.md_icon_close_small,
    "add" to R.drawable.md_icon_add_small,
    "home" to R.drawable.md_icon_home_small,
    "back" to R.drawable.md_icon_back_small,
    "next" to R.drawable.md_icon_next_small,
  )

  /**
   * Drawables with the _large suffix, chosen for sizes of 28 dp or more.
   */
  val large: Map<String, Int> = linkedMapOf(
    "send" to R.drawable.md_icon_send_large,
    "receive" to R.drawable.md_icon_receive_large,
    "bluetooth" to R.drawable.md_icon_bluetooth_large,
    "wifi" to R.drawable.md_icon_wifi_large,
    "all" to R.drawable.md_icon_all_large,
    "contacts" to R.drawable.md_icon_contacts_large,
    "mac_laptop" to R.drawable.md_icon_mac_laptop_large,
    "mac_desktop" to R.drawable.md_icon_mac_desktop_large,
    "phone" to R.drawable.md_icon_phone_large,
    "folder" to R.drawable.md_icon_folder_large,
    "file" to R.drawable.md_icon_file_large,
    "photo" to R.drawable.md_icon_photo_large,
    "settings" to R.drawable.md_icon_settings_large,
    "sliders" to R.drawable.md_icon_sliders_large,
    "menubar" to R.drawable.md_icon_menubar_large,
    "refresh" to R.drawable.md_icon_refresh_large,
    "open" to R.drawable.md_icon_open_large,
    "search" to R.drawable.md_icon_search_large,
    "done" to R.drawable.md_icon_done_large,
    "close" to R.drawable.md_icon_close_large,
    "add" to R.drawable.md_icon_add_large,
    "home" to R.drawable.md_icon_home_large,
    "back" to R.drawable.md_icon_back_large,
    "next" to R.drawable.md_icon_next_large,
  )

  /**
   * Returns the drawable ID for a name at a size. Matching is exact and case-sensitive, and an
   * alias is rewritten only once, so it must point at a real key. A name that is still absent
   * after aliasing makes getValue throw NoSuchElementException instead of returning a fallback.
   */
  fun resolve(name: String, sizeDp: Float = 24f): Int {
    // Aliases for icon names that share a drawable
    val key = when (name) {
      "mac" -> "mac_laptop"
      "check" -> "done"
      "files" -> "folder"
      else -> name
    }
    // Both boundaries are inclusive: 16f gives small, 16.5f and 27.9f give the unsuffixed set, and
    // 28f gives large. For example, resolve("check", 12f) becomes the key done in small and
    // returns md_icon_done_small.
    val bundle = when {
      sizeDp <= 16f -> small
      sizeDp >= 28f -> large
      else -> all
    }
    return bundle.getValue(key)
  }
}
