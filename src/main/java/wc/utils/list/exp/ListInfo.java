package wc.utils.list.exp;

/**
 * Information on one loaded list, as the native list library hands it out.
 */
public class ListInfo {
}
