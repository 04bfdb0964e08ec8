package com.heytap.ipswitcher.config

import com.heytap.common.Logger
import com.heytap.common.component.ScopeProvider
import com.heytap.common.util.nonNull
import com.heytap.ipswitcher.IpSwitcher
import com.heytap.nearx.cloudconfig.ConfigRegistry
import com.heytap.nearx.cloudconfig.observable.Scheduler
import com.heytap.nearx.taphttp.core.HeyCenter
import java.util.LinkedHashMap
import java.util.concurrent.ConcurrentHashMap

class HostConfigManager(
        val heyCenter: HeyCenter,
        val cloudConfigCtrl: ConfigRegistry
) : IpSwitcher.HostConfig {

    private val tag = "HostConfigManager"

    private val logger: Logger by lazy {
        heyCenter.logger
    }

    private val hostStrategies = ConcurrentHashMap<String, String>()

    private val ipScores = LinkedHashMap<Pair<String, String>, Float>()

    private val hostService: HostService by lazy {
        cloudConfigCtrl.create(HostService::class.java)
    }

    // scores are kept per ip and per current scope
    private fun buildKey(key: String): Pair<String, String> {
        return Pair(key, heyCenter.getComponent(ScopeProvider::class.java)?.scope().nonNull())
    }

    override fun getStrategy(host: String, enableSync: Boolean): String {
        if (host.isBlank()) {
            return "default"
        } else {
            if (enableSync) syncLocalHosts()
            // Hosts with no configured strategy fall back to "default".
            return hostStrategies[host] ?: "default"
        }
    }

    override fun getScore(ip: String): Int {
        val key = buildKey(ip)
        // Scores are truncated toward zero: one penalty (-0.3) still reads 0, four penalties
        // (-1.2) read -1.
        return synchronized(ipScores) { ipScores[key] ?: 0f }.toInt()
    }

    override fun penalize(ip: String) {
        val key = buildKey(ip)
        // Scores only go down; an ip with no entry starts from 0. Connection threads penalize at once.
        synchronized(ipScores) { ipScores[key] = (ipScores[key] ?: 0f) - 0.3f }
    }

    /**
     * Load ip strategy config from db once, and sync it if a sync was requested before the data was ready
     */
    fun loadStrategies() {
        // The volatile flag lets calls skip the lock once loading has started.
        if (initialized) return

        synchronized(this) {
            if (initialized) return

            // Set before the load runs, so later calls never reload, even when the load yields
            // nothing.
            initialized = true
        }

        logger.debug(tag, "load ip strategy configs from db..")
        hostService.loadHostEntities().observeOn(Scheduler.io()).subscribe { hostEntities ->
            if (hostEntities.isNotEmpty()) {
                hostEntities.forEach { hostStrategies[it.host] = it.strategy }
                logger.info(tag, "list of strategy is $hostStrategies")
                // Runs a sync that was requested before any strategy had loaded.
                if (pendingSync) syncLocalHosts()
            }
        }
    }

    @Volatile
    private var initialized = false

    @Volatile
    private var pendingSync = false

    /**
     * 通知 IP 切换数据更新
     */
    fun syncLocalHosts(): Boolean {
        // Returns false when deferred; the sync then runs after strategies load.
        if (hostStrategies.isEmpty()) {
            // 如果数据还未准备好, 先标记, 等数据加载完成后再同步
            pendingSync = true
            // The load may have ended between the check and the mark, without seeing it: sync now.
            return if (hostStrategies.isEmpty()) false else syncLocalHosts()
        } else {
            logger.debug(tag, "sync local hosts ip strategy..")
            pendingSync = false
            cloudConfigCtrl.sync()
            return true
        }
    }
}
