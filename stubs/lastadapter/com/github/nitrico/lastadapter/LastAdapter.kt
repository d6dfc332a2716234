// Stand-in for the LastAdapter library, which no registry here serves: a RecyclerView adapter
// that inflates each row's layout with data binding, sets the item variable and runs its ItemType.
package com.github.nitrico.lastadapter

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.databinding.DataBindingUtil
import androidx.databinding.ViewDataBinding
import androidx.recyclerview.widget.RecyclerView

open class ItemType<B : ViewDataBinding>(val layout: Int) {
    open fun onBind(holder: Holder<B>) = Unit
}

class Holder<B : ViewDataBinding>(val binding: B) : RecyclerView.ViewHolder(binding.root)

/**
 * The library watches an ObservableList and updates rows when it changes; this stub never observes
 * the list, and its ItemType offers only onBind, without the library's onCreate and onRecycle
 * hooks.
 */
class LastAdapter(private val list: List<Any>, private val variable: Int) : RecyclerView.Adapter<Holder<ViewDataBinding>>() {

    private val types = mutableMapOf<Class<*>, ItemType<*>>()
    private val layouts = mutableListOf<ItemType<*>>()

    inline fun <reified T : Any> map(layout: Int) = map(T::class.java, ItemType<ViewDataBinding>(layout))

    inline fun <reified T : Any> map(type: ItemType<*>) = map(T::class.java, type)

    fun map(itemClass: Class<*>, type: ItemType<*>): LastAdapter {
        types[itemClass] = type
        layouts += type
        return this
    }

    fun into(recyclerView: RecyclerView): LastAdapter {
        recyclerView.adapter = this
        return this
    }

    override fun getItemCount() = list.size

    override fun getItemViewType(position: Int) = layouts.indexOf(types.getValue(list[position].javaClass))

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = Holder<ViewDataBinding>(
        DataBindingUtil.inflate(LayoutInflater.from(parent.context), layouts[viewType].layout, parent, false)
    )

    @Suppress("UNCHECKED_CAST")
    override fun onBindViewHolder(holder: Holder<ViewDataBinding>, position: Int) {
        holder.binding.setVariable(variable, list[position])
        holder.binding.executePendingBindings()
        (types.getValue(list[position].javaClass) as ItemType<ViewDataBinding>).onBind(holder)
    }
}
