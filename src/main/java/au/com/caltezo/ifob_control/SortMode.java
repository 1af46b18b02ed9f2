/*
 * Lists the modes of the history list: HISTORY_SORT_BY_SEQ_NUM orders entries by sequence number,
 * and each CATEGORY constant shows one section.
 */
package au.com.caltezo.ifob_control;

/**
 * The order or category filter of the history list: by sequence number, or one history section.
 */
enum SortMode {
    HISTORY_SORT_BY_SEQ_NUM,
    HISTORY_SORT_BY_CATEGORY_ACC,
    HISTORY_SORT_BY_CATEGORY_ALM,
    HISTORY_SORT_BY_CATEGORY_EME,
    HISTORY_SORT_BY_CATEGORY_OCL,
    HISTORY_SORT_BY_CATEGORY_RAS,
    HISTORY_SORT_BY_CATEGORY_SYS,
    HISTORY_SORT_BY_CATEGORY_TST,
    HISTORY_SORT_BY_CATEGORY_ZNE
}
