/*
 * Measures how long each stretch between two successive println calls takes. When a stretch
 * reaches the lag threshold, it turns the stack samples from that stretch into grouped stacks and
 * hands a LagInfo to the configured handler. The first call of a pair records three clocks and
 * starts the StackSampler. The second call stops the sampler, checks the cost, and reports unless
 * a debugger is attached or the stretch began after the app went to the background. Stacks are
 * merged into trees outermost frame first, then flattened into groups of shared frames with
 * branching child groups.
 */
package com.aliyun.emas.apm.crash.lag

import android.app.Activity
import android.os.Debug
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.util.Printer

import com.aliyun.emas.apm.crash.internal.Logger
import com.aliyun.emas.apm.crash.internal.lag.CrashAnalysisLagHandler
import com.aliyun.emas.apm.crash.internal.lag.GroupLagStackInfo
import com.aliyun.emas.apm.crash.internal.lag.LagInfo
import com.aliyun.emas.apm.crash.internal.lag.LagStackInfo
import com.aliyun.emas.apm.lifecycle.AppLifecycleSubject
import com.aliyun.emas.apm.lifecycle.LifecycleObserver
import com.aliyun.emas.apm.util.SampleUtils

class LagPrinter(stackDumper: StackSampler) : Printer {

    /**
     * Toggles on every println call; true means a window is open and the start times below belong
     * to it.
     */
    private var sampling: Boolean = false
    private var startWallTime: Long = 0

    /**
     * Elapsed realtime counts deep sleep too; it alone decides the cost that is compared with the
     * threshold.
     */
    private var startElapsedRealtime: Long = 0

    /**
     * Thread CPU time at window start, used only for the reported threadCost.
     */
    private var startThreadTime: Long = 0

    private val stackDumper: StackSampler

    /**
     * Null until the task posted by setLagRule runs; until then the threshold falls back to 2000
     * ms and the sample rate to 0.0.
     */
    private var lagRule: LagEventRule? = null

    /**
     * Receives each LagInfo that passes sampling; while null, a report is built but nobody is
     * called.
     */
    private var lagHandler: CrashAnalysisLagHandler? = null

    // 上次在后台的时间，当在前台的时候为0
    @Volatile
    private var backgroundTime: Long = 0

    private val lifecycleObserver: LifecycleObserver

    init {
        this.stackDumper = stackDumper
        // Registered at construction, so backgroundTime follows the app lifecycle from then on;
        // onForeground resets it to 0, which turns the background check in println off.
        lifecycleObserver = object : LifecycleObserver {
            override fun onBackground(activity: Activity) {
                backgroundTime = System.currentTimeMillis()
            }

            override fun onForeground(activity: Activity) {
                backgroundTime = 0
            }
        }
        AppLifecycleSubject.getInstance().addObserver(lifecycleObserver)
    }

    fun stopStackDump() {
        stackDumper.stop()
    }

    override fun println(x: String?) {
        // Calls are paired by alternation alone, so an unmatched call would swap the roles of
        // start and end for all later windows.
        if (!sampling) {
            startWallTime = System.currentTimeMillis()
            startThreadTime = SystemClock.currentThreadTimeMillis()
            startElapsedRealtime = SystemClock.elapsedRealtime()
            sampling = true
            //开启采样
            startStackDump()
        } else {
            val endWallTime = System.currentTimeMillis()
            val endElapsedRealtime = SystemClock.elapsedRealtime()
            val endThreadTime = SystemClock.currentThreadTimeMillis()
            //结束采样
            stopStackDump()
            // Example: start elapsed 1000, end 3500 gives a cost of 2500, which meets the default
            // 2000 ms threshold.
            if (isLagging(endElapsedRealtime)) {
                // A debugger pause stretches messages, so such windows are dropped; so are windows
                // that started after the latest onBackground while the app is still in the
                // background.
                if (Debug.isDebuggerConnected()) {
                    Logger.getLogger().d("debugger connected, give up handle lag")
                } else if (backgroundTime > 0 && startWallTime > backgroundTime) {
                    // 消息开始于进入后台之后，不处理这个周期
                } else {
                    reportLag(
                        startWallTime,
                        endWallTime,
                        startThreadTime,
                        endThreadTime,
                        startElapsedRealtime,
                        endElapsedRealtime
                    )
                }
            }
            // Reset in every branch so the next call opens a fresh window.
            sampling = false
        }
    }

    fun setLagRule(lagRule: LagEventRule) {
        // The rule is assigned by a task posted to the main looper, so it takes effect later, not
        // when this returns.
        Handler(Looper.getMainLooper()).post {
            this.lagRule = lagRule
        }
    }

    fun setLagHandler(lagHandler: CrashAnalysisLagHandler?) {
        Handler(Looper.getMainLooper()).post {
            this.lagHandler = lagHandler
        }
    }

    private fun isLagging(endElapsedRealtime: Long): Boolean {
        val cost = endElapsedRealtime - startElapsedRealtime
        return cost >= (lagRule?.thresholdMillis ?: 2000L)
    }

    private fun startStackDump() {
        stackDumper.start()
    }

    private fun reportLag(
        startTime: Long,
        endTime: Long,
        startThreadTime: Long,
        endThreadTime: Long,
        startElapsedRealtime: Long,
        endElapsedRealtime: Long
    ) {
        // Rule, handler and stacks are read now, before posting, so changes made after this window
        // do not alter this report.
        val finalSampleRate = lagRule?.sampleRate?.toDouble() ?: 0.0
        val finalThreshold = lagRule?.thresholdMillis ?: 2000L
        val finalLagHandler = lagHandler
        val lagStacks = stackDumper.getStacks()
        if (lagStacks.isEmpty()) {
            Logger.getLogger().d("empty stack, give up handle lag")
            return
        }
        val handler = MonitorHandler.companion.handler

        handler.post {
            // Sampling and stack grouping both run inside the posted task, on MonitorHandler's
            // handler, not inside println.
            if (SampleUtils.INSTANCE.hitSample(finalSampleRate)) {
                val groupLagStackInfos = buildStackInfos(lagStacks)
                val lagInfo = LagInfo.Builder()
                    .setStartTime(startTime)
                    .setEndTime(endTime)
                    .setStartElapsedRealtime(startElapsedRealtime)
                    .setEndElapsedRealtime(endElapsedRealtime)
                    // 卡顿耗时
                    .setCost(endElapsedRealtime - startElapsedRealtime)
                    .setThreadCost(endThreadTime - startThreadTime)
                    .setSampleRate(finalSampleRate.toFloat())
                    // 卡顿的判定阈值
                    .setThreshold(finalThreshold)
                    // 卡顿的消息监控的采样间隔
                    .setInterval(300).setStacks(groupLagStackInfos).build()
                // 这里通过接口回调的方式,通知监听者有卡顿,以供外部使用

                finalLagHandler?.onLagCaught(lagInfo)
            } else {
                Logger.getLogger().d("not hit sample, give up handle lag")
            }
        }
    }

    /**
     * 将LagStackInfo构建成一个提供外部使用的分组的堆栈数据,主要包括公共堆栈和不同的分支堆栈
     */
    private fun buildStackInfos(infos: MutableList<LagStackInfo>): ArrayList<GroupLagStackInfo>? {
        // Not reached from reportLag, which already returns on an empty list.
        if (infos.isEmpty()) {
            return null
        }
        val stackTreeList = ArrayList<StackNode>()
        // 将所有的堆栈构建成一颗树形数据
        for (info in infos) {
            val stacks = info.stack
            val count = info.count
            val root = findMatchingRoot(stackTreeList, stacks)
            if (root == null) {
                val stackNode = buildStackTree(count, stacks)
                if (stackNode != null) {
                    stackTreeList.add(stackNode)
                }
            } else {
                mergeStack(root, count, stacks)
            }
        }
        val groupLagStackInfos = ArrayList<GroupLagStackInfo>()
        for (stackNode in stackTreeList) {
            groupLagStackInfos.add(toGroupInfo(stackNode))
        }
        return groupLagStackInfos
    }

    private fun findMatchingRoot(
        roots: ArrayList<StackNode>,
        stacks: Array<StackTraceElement>
    ): StackNode? {
        if (roots.isEmpty()) {
            return null
        }
        // The last array element is the outermost frame, which matches the root that
        // buildStackTree produces.
        val element = stacks[stacks.size - 1]
        val node = roots[roots.size - 1]
        val nodeElement = node.element
        return if (nodeElement == element) node else null
    }

    /**
     * Walks from index 0, the innermost frame, outward, making each new node the parent of the
     * previous one. The returned root is therefore the outermost frame, and every node carries the
     * same count; an empty array yields null.
     */
    private fun buildStackTree(count: Int, stacks: Array<StackTraceElement>): StackNode? {
        var stackNode: StackNode? = null
        for (element in stacks) {
            val curNode = StackNode(count, element)
            if (stackNode != null) curNode.addChild(stackNode)
            stackNode = curNode
        }
        return stackNode
    }

    /**
     * Follows only the most recently added child at each level and adds count to every matching
     * node; at the first mismatch or leaf, the remaining frames hang as a new chain under the last
     * match. Example: tree A(2)->B(2)->C(2) plus frames [D,B,A] with count 1 gives A(3)->B(3) with
     * children C(2) and D(1).
     */
    private fun mergeStack(root: StackNode, count: Int, stacks: Array<StackTraceElement>) {
        var i = stacks.size - 1
        var parent: StackNode? = null
        var child: StackNode? = root
        while (i >= 0) {
            if (child != null && child.element == stacks[i]) {
                // 相同的节点，增加count
                child.addCount(count)
                // 往下继续一层
                val children = child.children
                parent = child
                // A frame that matches an older sibling is not found here and becomes a new
                // branch.
                child = if (children != null && children.isNotEmpty()) children[children.size - 1] else null
                i--
            } else {
                // 不相同的话，可以直接append剩余的stack到当前parent后面
                while (i >= 0) {
                    val cur = StackNode(count, stacks[i])
                    parent?.addChild(cur)
                    // 继续下一个
                    parent = cur
                    i--
                }
            }
        }
    }

    /**
     * Collects the single-child chain from this node down as the shared frames, then recurses into
     * the children where the chain branches. Example: A(3)->B(3) with children C(2) and D(1) gives
     * count 3, same [B, A], and two different groups: [C] with count 2 and [D] with count 1.
     */
    private fun toGroupInfo(stackNode: StackNode): GroupLagStackInfo {
        var current: StackNode? = stackNode
        var lastCommon: StackNode = stackNode

        val stackList = ArrayList<StackTraceElement?>()
        val groupLagStackInfo = GroupLagStackInfo()
        // The group count is its first node's count; for a root, that is the total of all merged
        // samples.
        groupLagStackInfo.count = stackNode.count

        while (current != null) {
            // Inserting at the front puts the deepest frame first, the same order as a stack trace
            // array.
            stackList.add(0, current.element)
            lastCommon = current
            val children = current.children
            // Continues only with exactly one child; a leaf or a branch point ends the shared
            // part.
            current = if (children?.isNotEmpty() == true && children.size <= 1) {
                current.children?.get(0)
            } else {
                null
            }
        }
        groupLagStackInfo.sameStackTraceElements = stackList.toTypedArray<StackTraceElement?>()

        lastCommon.children?.let {
            val differentStacks = ArrayList<GroupLagStackInfo>()
            for (child in it) {
                differentStacks.add(toGroupInfo(child))
            }
            groupLagStackInfo.differentStacks = differentStacks
        }
        return groupLagStackInfo
    }

}
