/*
 * Groups int identifiers by name, spanning backup/restore and general message keys, action-bar and
 * menu labels, search, image-mode and app labels, with no behaviour beyond holding the values.
 * Each field is a compile-time constant, so the Java compiler copies the value into any class that
 * reads it, and any code using these must be recompiled after a value changes.
 */
package app.res;

/**
 * Declared final with only static fields, so there is nothing to instantiate or subclass.
 */
public final class ResourceIds {
	/**
	 * The values rise by one in declaration order, from 0x7F0D0000 to 0x7F0D0046, and no two
	 * fields share a value.
	 */
	public static final int SOFYDBUTILS_BACKUPRESTORE_BACKUP_ERROR = 0x7F0D0000;
	public static final int SOFYDBUTILS_BACKUPRESTORE_BACKUP_SUCCESS = 0x7F0D0001;
	public static final int SOFYDBUTILS_BACKUPRESTORE_COPYING_TABLE_DATA = 0x7F0D0002;
	public static final int SOFYDBUTILS_BACKUPRESTORE_CORRUPT = 0x7F0D0003;
	public static final int SOFYDBUTILS_BACKUPRESTORE_CREATING_TABLE_STRUCTURE = 0x7F0D0004;
	public static final int SOFYDBUTILS_BACKUPRESTORE_EMPTYING_DATABASE = 0x7F0D0005;
	public static final int SOFYDBUTILS_BACKUPRESTORE_FINISHED = 0x7F0D0006;
	public static final int SOFYDBUTILS_BACKUPRESTORE_FINISHING = 0x7F0D0007;
	public static final int SOFYDBUTILS_BACKUPRESTORE_HEADER_BACKUP = 0x7F0D0008;
	public static final int SOFYDBUTILS_BACKUPRESTORE_HEADER_RESTORE = 0x7F0D0009;
	public static final int SOFYDBUTILS_BACKUPRESTORE_NOT_FOUND = 0x7F0D000A;
	public static final int SOFYDBUTILS_BACKUPRESTORE_NOT_READABLE = 0x7F0D000B;
	public static final int SOFYDBUTILS_BACKUPRESTORE_RESTORE_ERROR = 0x7F0D000C;
	public static final int SOFYDBUTILS_BACKUPRESTORE_RESTORE_SUCCESS = 0x7F0D000D;
	public static final int SOFYDBUTILS_BACKUPRESTORE_RETRIEVING_TABLE_LIST = 0x7F0D000E;
	public static final int SOFYDBUTILS_BACKUPRESTORE_RETRIEVING_TABLE_STRUCTURE = 0x7F0D000F;
	public static final int SOFYDBUTILS_BACKUPRESTORE_STARTING = 0x7F0D0010;
	public static final int SOFYUTILS_AVISO = 0x7F0D0011;
	public static final int SOFYUTILS_ERROR = 0x7F0D0012;
	public static final int SOFYUTILS_INFORMACION = 0x7F0D0013;
	public static final int abc_action_bar_home_description = 0x7F0D0014;
	public static final int abc_action_bar_up_description = 0x7F0D0015;
	public static final int abc_action_menu_overflow_description = 0x7F0D0016;
	public static final int abc_action_mode_done = 0x7F0D0017;
	public static final int abc_activity_chooser_view_see_all = 0x7F0D0018;
	public static final int abc_activitychooserview_choose_application = 0x7F0D0019;
	public static final int abc_capital_off = 0x7F0D001A;
	public static final int abc_capital_on = 0x7F0D001B;
	public static final int abc_menu_alt_shortcut_label = 0x7F0D001C;
	public static final int abc_menu_ctrl_shortcut_label = 0x7F0D001D;
	public static final int abc_menu_delete_shortcut_label = 0x7F0D001E;
	public static final int abc_menu_enter_shortcut_label = 0x7F0D001F;
	public static final int abc_menu_function_shortcut_label = 0x7F0D0020;
	public static final int abc_menu_meta_shortcut_label = 0x7F0D0021;
	public static final int abc_menu_shift_shortcut_label = 0x7F0D0022;
	public static final int abc_menu_space_shortcut_label = 0x7F0D0023;
	public static final int abc_menu_sym_shortcut_label = 0x7F0D0024;
	public static final int abc_prepend_shortcut_label = 0x7F0D0025;
	public static final int abc_search_hint = 0x7F0D0026;
	public static final int abc_searchview_description_clear = 0x7F0D0027;
	public static final int abc_searchview_description_query = 0x7F0D0028;
	public static final int abc_searchview_description_search = 0x7F0D0029;
	public static final int abc_searchview_description_submit = 0x7F0D002A;
	public static final int abc_searchview_description_voice = 0x7F0D002B;
	public static final int abc_shareactionprovider_share_with = 0x7F0D002C;
	public static final int abc_shareactionprovider_share_with_application = 0x7F0D002D;
	public static final int abc_toolbar_collapse_description = 0x7F0D002E;
	/**
	 * The sequence skips 0x7F0D002F here, so app_name is not the next value after the field above.
	 */
	public static final int app_name = 0x7F0D0030;
	/**
	 * The sequence skips 0x7F0D0031, so imageModeDoNotScale is two above app_name.
	 */
	public static final int imageModeDoNotScale = 0x7F0D0032;
	public static final int imageModeFitBoth = 0x7F0D0033;
	public static final int imageModeFitHeight = 0x7F0D0034;
	public static final int imageModeFitWidth = 0x7F0D0035;
	public static final int imageModeStretch = 0x7F0D0036;
	/**
	 * The values jump from 0x7F0D0036 to 0x7F0D0044 here, so nothing in this class uses the
	 * numbers in between.
	 */
	public static final int search_menu_title = 0x7F0D0044;
	public static final int status_bar_notification_info_overflow = 0x7F0D0045;
	/**
	 * This is the highest value in the class.
	 */
	public static final int version = 0x7F0D0046;
}
