/*
 * Sort options for the file list, each with a display label.
 */
package com.fenranix.app.ui.screens.files

/** 排序方式。 */
enum class FileSort(val label: String) {
    NAME("名称"), SIZE("大小"), TYPE("类型")
}
