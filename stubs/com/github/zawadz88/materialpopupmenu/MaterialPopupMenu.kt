// Stand-in for the Material Popup Menu library, which no registry serves: its builder, shown as a
// platform PopupMenu whose items run their callbacks.
package com.github.zawadz88.materialpopupmenu

import android.content.Context
import android.view.View
import android.widget.PopupMenu

fun popupMenu(init: MaterialPopupMenuBuilder.() -> Unit) = MaterialPopupMenu(MaterialPopupMenuBuilder().apply(init).sections)

class MaterialPopupMenuBuilder {
    val sections = ArrayList<SectionBuilder>()

    fun section(init: SectionBuilder.() -> Unit) {
        sections.add(SectionBuilder().apply(init))
    }

    class SectionBuilder {
        val items = ArrayList<ItemBuilder>()

        fun item(init: ItemBuilder.() -> Unit) {
            items.add(ItemBuilder().apply(init))
        }
    }

    class ItemBuilder {
        var label: String? = null
        var icon = 0
        var callback: () -> Unit = {}
    }
}

class MaterialPopupMenu(private val sections: List<MaterialPopupMenuBuilder.SectionBuilder>) {
    fun show(context: Context, anchor: View) {
        // The real library draws its own popup window; here each section becomes a group of a
        // platform PopupMenu, which Robolectric's shadow can find and tap.
        val popup = PopupMenu(context, anchor)
        sections.forEachIndexed { group, section ->
            section.items.forEach { item ->
                popup.menu.add(group, popup.menu.size(), popup.menu.size(), item.label).setIcon(item.icon)
                        .setOnMenuItemClickListener { item.callback(); true }
            }
        }
        popup.show()
    }
}
