/*
 * Wraps WebRTC's NetworkMonitorAutoDetect as a NetworkChangeDetector and adds networks that
 * ConnectivityManager reports with internet capability but no interface name in LinkProperties.
 * Each such network is paired with an up, non-loopback NetworkInterface that the wrapped list
 * lacks. getActiveNetworkList returns the wrapped list followed by these supplements and reseeds
 * the per-handle cache. refresh recomputes the supplements, reports changed keys as connects and
 * vanished handles as disconnects. destroy unregisters the system callback before destroying the
 * wrapped monitor.
 */
package app.channel

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import java.net.NetworkInterface
import org.webrtc.NetworkChangeDetector
import org.webrtc.NetworkMonitorAutoDetect

/**
 * 在 WebRTC NetworkMonitorAutoDetect 的探测基础上，额外注册一个 ConnectivityManager.NetworkCallback，
 * 把系统已知但 WebRTC 列表中没有的网络补全。
 *
 * 这是一个 NetworkChangeDetector 的包装实现。
 */
class AndroidNetworkChangeDetector(
    @JvmField val autoDetect: NetworkMonitorAutoDetect,
    @JvmField val observer: NetworkChangeDetector.Observer,
    context: Context,
) : NetworkChangeDetector {

    @JvmField
    val connectivityManager =
        context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager

    // 用 cache 避免重复上报同一张网络
    @JvmField
    val lock = Any()
    /**
     * Maps each supplemented network handle to its describeNetwork key as last reported. It is
     * read and written only inside synchronized(lock), and holds supplements only, never entries
     * from the wrapped monitor.
     */
    @JvmField
    val lastKeysByHandle = HashMap<Long, String>()
    /**
     * Holds only the most recent unmatched-network message, so the same message is logged once in
     * a row; alternating messages are each logged again.
     */
    @JvmField
    var lastLogMessage = ""

    // NetworkCallback 回调
    @JvmField
    val networkCallback = NetworkCallbackImpl(this)

    /**
     * networkCallback is declared above this block, so it is already built when it is registered
     * here. A failed registration leaves the detector working, with only the wrapped monitor's own
     * detection.
     */
    init {
        // 注册回调，失败时只记日志
        try {
            connectivityManager.registerNetworkCallback(
                NetworkRequest.Builder()
                    .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                    .build(),
                networkCallback,
            )
        } catch (e: Throwable) {
            NetLog.log("registerNetworkCallback 失败: $e")
        }
    }

    /**
     * refresh is static and takes the detector explicitly; the comparison uses the keys seeded by
     * the last getActiveNetworkList or refresh.
     */
    companion object {
        // 重新计算补全网络，新增或变化的上报 onNetworkConnect，消失的上报 onNetworkDisconnect
        @JvmStatic
        fun refresh(detector: AndroidNetworkChangeDetector) {
            try {
                val autoList = detector.autoDetect.getActiveNetworkList() ?: emptyList()
                val supplements = detector.buildNetworkInformation(autoList)
                val infosByHandle = supplements.associateBy { it.handle }
                val changed = mutableListOf<NetworkChangeDetector.NetworkInformation>()
                val evictedHandles = mutableListOf<Long>()
                // Only the cache update runs under the lock; the observer is called after it is
                // released.
                synchronized(detector.lock) {
                    for ((handle, info) in infosByHandle) {
                        // A handle that is new or whose name, address count or type differs counts
                        // as changed. For example, "wlan0/2/CONNECTION_WIFI" becoming
                        // "wlan0/3/CONNECTION_WIFI" is reported again.
                        if (detector.lastKeysByHandle[handle] != describeNetwork(info)) {
                            detector.lastKeysByHandle[handle] = describeNetwork(info)
                            changed += info
                        }
                    }
                    // keys is copied with toList because entries are removed while iterating.
                    for (handle in detector.lastKeysByHandle.keys.toList()) {
                        if (handle !in infosByHandle) {
                            detector.lastKeysByHandle.remove(handle)
                            evictedHandles += handle
                        }
                    }
                }
                for (info in changed) {
                    NetLog.log(
                        "补全上报 onNetworkConnect name=${info.name} handle=${info.handle} " +
                            "type=${info.type} addrs=${info.ipAddresses.size}"
                    )
                    detector.observer.onNetworkConnect(info)
                }
                // Disconnects are sent after all connects.
                for (handle in evictedHandles) {
                    NetLog.log("补全撤销 onNetworkDisconnect handle=$handle")
                    detector.observer.onNetworkDisconnect(handle)
                }
            } catch (e: Throwable) {
                NetLog.log("refresh 失败: $e")
            }
        }

        /**
         * 补全用的跟踪项，用 name+addr 数+type 拼出来，用来去重
         * 能保证网络真正变化了才上报
         */
        @JvmStatic
        fun describeNetwork(info: NetworkChangeDetector.NetworkInformation): String =
            "${info.name}/${info.ipAddresses.size}/${info.type}"
    }

    /** 把系统已知但 WebRTC 列表中没收录的网络补进来，返回需要补全的新条目 */
    fun buildNetworkInformation(
        autoList: List<NetworkChangeDetector.NetworkInformation>,
    ): List<NetworkChangeDetector.NetworkInformation> {
        // 挑出有 INTERNET 能力但 LinkProperties 没有网卡名的网络
        val emptyWithCapabilities = connectivityManager.allNetworks.mapNotNull { candidateNetwork ->
            val capabilities = connectivityManager.getNetworkCapabilities(candidateNetwork) ?: return@mapNotNull null
            // Networks without INTERNET are dropped again here, independent of the registered
            // request.
            if (!capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)) return@mapNotNull null
            // A network whose LinkProperties are null also counts as missing an interface name,
            // because the safe call yields null.
            if (connectivityManager.getLinkProperties(candidateNetwork)?.interfaceName != null) return@mapNotNull null
            candidateNetwork to capabilities
        }
        // 没有缺网卡名的网络，无需补全
        if (emptyWithCapabilities.isEmpty()) return emptyList()

        // 候选 Interface：已启用、非 loopback、原监视器没收录、至少有一个非 loopback 地址
        val existingInterfaceNames = autoList.map { it.name }.toSet()
        // Any failure while enumerating interfaces makes the whole method return no supplements.
        val candidateInterfaces = try {
            val result = mutableListOf<NetworkInterface>()
            val interfaces = NetworkInterface.getNetworkInterfaces()
            while (interfaces != null && interfaces.hasMoreElements()) {
                val iface = interfaces.nextElement()
                if (iface.isLoopback || !iface.isUp) continue
                if (iface.name in existingInterfaceNames) continue
                // none on an empty address list is true, so an interface with no addresses is
                // skipped just like one with only loopback addresses.
                if (iface.interfaceAddresses.none { !it.address.isLoopbackAddress }) continue
                result += iface
            }
            result
        } catch (e: Throwable) {
            NetLog.log("读 NetworkInterface 失败: $e")
            return emptyList()
        }

        val supplements = mutableListOf<NetworkChangeDetector.NetworkInformation>()
        // Names taken by earlier networks in this loop, so two empty networks can never be given
        // the same interface.
        val assignedInterfaceNames = HashSet<String>()
        // 按传输类型和网卡名为每个空网络匹配唯一网卡
        for ((network, capabilities) in emptyWithCapabilities) {
            // VPN is tested first, so a network carrying both VPN and WIFI transports is typed
            // CONNECTION_VPN.
            val connectionType = when {
                capabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN) -> NetworkChangeDetector.ConnectionType.CONNECTION_VPN
                capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> NetworkChangeDetector.ConnectionType.CONNECTION_WIFI
                capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> NetworkChangeDetector.ConnectionType.CONNECTION_UNKNOWN_CELLULAR
                capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) -> NetworkChangeDetector.ConnectionType.CONNECTION_ETHERNET
                capabilities.hasTransport(NetworkCapabilities.TRANSPORT_BLUETOOTH) -> NetworkChangeDetector.ConnectionType.CONNECTION_BLUETOOTH
                else -> NetworkChangeDetector.ConnectionType.CONNECTION_UNKNOWN
            }
            // 全部候选网卡的名字
            val candidateNames = candidateInterfaces.map { it.name }
            // 只有一张空网络、且只剩一张候选网卡时直接采用，否则按网卡名前缀筛选
            val relevantCandidateNames = candidateNames.filterNot { it in assignedInterfaceNames }
            // The list is non-empty at this point, so this means exactly one empty network; the
            // candidate side may be zero or one.
            val hasSingleEmptyNetwork = emptyWithCapabilities.size <= 1
            val hasSingleCandidateInterface = relevantCandidateNames.size <= 1
            // Example: two empty networks (WIFI, CELLULAR) and candidates wlan0 and rmnet_data0
            // take the prefix path, and the WIFI network keeps only wlan0. VPN, Bluetooth and
            // other transports have no prefixes, so on this path they match nothing.
            val possibleNames = if (hasSingleEmptyNetwork && hasSingleCandidateInterface) relevantCandidateNames else {
                relevantCandidateNames.filter { name ->
                    val networkPrefixes = when {
                        capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> listOf("wlan", "wifi")
                        capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> listOf("rmnet", "ccmni", "v4-rmnet", "seth", "pdp", "wwan", "ppp")
                        capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) -> listOf("eth")
                        else -> emptyList()
                    }
                    networkPrefixes.any { name.startsWith(it) }
                }
            }
            // 只有唯一候选时才采用
            val chosenName = possibleNames.singleOrNull()
            // Zero or several possible names both lead here, and the network is skipped rather
            // than guessed.
            if (chosenName == null) {
                val handle = network.networkHandle
                val activeTransport = listOf(
                    NetworkCapabilities.TRANSPORT_CELLULAR to "CELLULAR",
                    NetworkCapabilities.TRANSPORT_WIFI to "WIFI",
                    NetworkCapabilities.TRANSPORT_VPN to "VPN",
                    NetworkCapabilities.TRANSPORT_ETHERNET to "ETHERNET",
                ).filter { (transport, _) -> capabilities.hasTransport(transport) }
                    .joinToString("+") { (_, name) -> name }
                    .ifEmpty { "none" }
                // The list shows every candidate name, including ones already assigned, alongside
                // the count of empty networks.
                val unmatchedMessage = "LinkProperties 为空的网络 handle=$handle($activeTransport) " +
                    "配不上唯一网卡：候选=[${candidateNames.joinToString { "${it}(wlan?=${it.startsWith("wlan")})" }}] " +
                    "空网络数=${emptyWithCapabilities.size}，不补全"
                if (unmatchedMessage != lastLogMessage) {
                    lastLogMessage = unmatchedMessage
                    NetLog.log(unmatchedMessage)
                }
                continue
            }
            // chosenName was taken from candidateInterfaces, so first finds the interface it came
            // from.
            val entry = candidateInterfaces.first { it.name == chosenName }
            assignedInterfaceNames += entry.name

            // NetworkInformation 需要 IPAddress 数组，把每个地址的字节包一层
            val ipAddresses = entry.interfaceAddresses.map { it.address }
                .filter { !it.isLoopbackAddress }.map { NetworkChangeDetector.IPAddress(it.address) }

            // The supplement gets the network's own handle, which is the key refresh and the cache
            // use.
            val information = NetworkChangeDetector.NetworkInformation(
                /* interfaceName= */ entry.name,
                /* type= */ connectionType,
                /* underlyingTypeForVpn= */ NetworkChangeDetector.ConnectionType.CONNECTION_NONE,
                /* handle= */ network.networkHandle,
                /* ipAddresses= */ ipAddresses.toTypedArray(),
                /* networkSlice= */ NetworkChangeDetector.NetworkSlice.NO_SLICE,
            )
            supplements += information
        }
        return supplements
    }

    /**
     * Unregistering first stops system callbacks before the wrapped monitor is torn down; a failed
     * unregister does not prevent autoDetect.destroy().
     */
    override fun destroy() {
        try {
            connectivityManager.unregisterNetworkCallback(networkCallback)
        } catch (_: Throwable) {
            // 忽略注销失败
        }
        autoDetect.destroy()
    }

    // 把原监视器的网络列表和补全的网络拼起来
    override fun getActiveNetworkList(): List<NetworkChangeDetector.NetworkInformation> {
        val autoList = autoDetect.activeNetworkList ?: emptyList()
        val supplements = buildNetworkInformation(autoList)
        // The cache is replaced with exactly the supplements returned here, so the next refresh
        // reports only changes relative to this snapshot.
        synchronized(lock) {
            lastKeysByHandle.clear()
            for (info in supplements) {
                lastKeysByHandle[info.handle] = describeNetwork(info)
            }
        }
        // Logs only when supplements were found or the wrapped list is empty.
        if (supplements.isNotEmpty() || autoList.isEmpty()) {
            NetLog.log(
                "getActiveNetworkList: 原监视器 ${autoList.size} 张 [${autoList.joinToString { it.name }}]，" +
                    "补全 ${supplements.size} 张"
            )
        }
        return autoList + supplements
    }

    /** 直接取原监视器的当前连接类型 */
    override fun getCurrentConnectionType(): NetworkChangeDetector.ConnectionType =
        autoDetect.getCurrentConnectionType()

    /**
     * Callback support is whatever the wrapped monitor reports, regardless of whether the extra
     * registration in init succeeded.
     */
    override fun supportNetworkCallback(): Boolean = autoDetect.supportNetworkCallback()
}
