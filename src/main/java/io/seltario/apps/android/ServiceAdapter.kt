/*
 * Feeds a RecyclerView from an in-memory list of discovered services, kept free of duplicate host
 * and port pairs. addIfAbsent appends and reports a single insertion, and clear empties the list
 * and reports the removed range. Each bound row's connect button hands its service to onConnect.
 */
package io.seltario.apps.android

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

class ServiceAdapter(
    private val onConnect: (DiscoveredService) -> Unit
) : RecyclerView.Adapter<ServiceAdapter.ViewHolder>() {

    private val items = mutableListOf<DiscoveredService>()

    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val serviceName: TextView = view.findViewById(R.id.serviceName)
        val serviceUrl: TextView = view.findViewById(R.id.serviceUrl)
        val connectButton: Button = view.findViewById(R.id.connectButton)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_service, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val item = items[position]
        // Primäre Anzeige: "<App-Name> (<hostname>)". Fallback auf den
        // Servicenamen, wenn kein Hostname verfügbar ist.
        val appName = holder.itemView.context.getString(R.string.app_name)
        // Example: with hostname null and name "Kitchen", the row title is the app name followed
        // by "(Kitchen)".
        val displayName = item.hostname ?: item.name
        holder.serviceName.text = "$appName ($displayName)"
        // Sekundäre Anzeige: URL des Dienstes.
        holder.serviceUrl.text = "${item.scheme}://${item.host}:${item.port}"
        holder.connectButton.setOnClickListener { onConnect(item) }
    }

    override fun getItemCount(): Int = items.size

    fun addIfAbsent(item: DiscoveredService): Boolean {
        // Duplicates are judged only by host and port, so an entry with the same host:port but a
        // different name or scheme is rejected.
        val exists = items.any { it.host == item.host && it.port == item.port }
        if (!exists) {
            items.add(item)
            notifyItemInserted(items.size - 1)
            return true
        }
        return false
    }

    fun clear() {
        val size = items.size
        items.clear()
        // The count is captured before clearing because the removed range must use the old size;
        // an empty list sends no notification.
        if (size > 0) notifyItemRangeRemoved(0, size)
    }
}
