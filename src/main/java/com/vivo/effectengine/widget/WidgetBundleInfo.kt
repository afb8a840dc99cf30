/*
 * Serializable holder of a widget's edit info, uuid and cell counts.
 */
package com.vivo.effectengine.widget

import java.io.Serializable

data class WidgetBundleInfo(
        var widgetEditInfo: String?,
        var uuid: String?,
        var widgetWidthCellNum: Int?,
        var widgetHeightCellNum: Int?
) : Serializable
