/*
 * Gathers device facts for monitoring reports: disk and RAM sizes from StatFs and ActivityManager,
 * an ABI code, core count, language, orientation, resolution and battery state. getDeviceState
 * packs three checks into a bit mask: emulator, root and attached debugger. Emulator detection
 * runs five probe groups through checkEmulator and stops at the first hit. The result is stored in
 * emulatorCache under double-checked locking, so isRooted and getProximitySensorEnabled reuse it.
 * Most probes catch their own exceptions and count a failure as "not an emulator".
 */
package com.aliyun.emas.apm.util

import android.app.ActivityManager
import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorManager
import android.os.Build
import android.os.Debug
import android.os.Environment
import android.os.StatFs
import android.text.TextUtils
import android.util.DisplayMetrics
import java.io.File
import java.util.Locale

/**
 * Codes returned by getDeviceArchitecture; any ABI string missing from ARCHITECTURE_CODES yields
 * ARCHITECTURE_UNKNOWN (7).
 */
private const val ARCHITECTURE_ARMEABI = 5
private const val ARCHITECTURE_ARMEABI_V7A = 6
private const val ARCHITECTURE_ARM64_V8A = 9
private const val ARCHITECTURE_X86 = 0
private const val ARCHITECTURE_X86_64 = 1
private const val ARCHITECTURE_UNKNOWN = 7

object DeviceUtils {

    /**
     * Keys are lowercase ABI names, and lookups lowercase Build.CPU_ABI with Locale.US first, so
     * "ARM64-V8A" still maps to 9.
     */
    private val ARCHITECTURE_CODES = mapOf(
        "armeabi" to ARCHITECTURE_ARMEABI,
        "armeabi-v7a" to ARCHITECTURE_ARMEABI_V7A,
        "arm64-v8a" to ARCHITECTURE_ARM64_V8A,
        "x86" to ARCHITECTURE_X86,
        "x86_64" to ARCHITECTURE_X86_64
    )

    // 模拟器检测缓存
    @Volatile
    private var emulatorCache: Boolean? = null

    // 常见模拟器的特征文件列表
    private val QEMU_FILES = listOf(
        "/system/lib/libc_malloc_debug_qemu.so",
        "/sys/qemu_trace",
        "/system/bin/qemu-props",
        "/dev/socket/qemud",
        "/dev/qemu_pipe",
        "/dev/goldfish_pipe",
        "/dev/socket/genyd",
        "/dev/socket/baseband_genyd",
        "/data/app/com.bluestacks.appmart",
        "/data/bluestacks.prop",
        "/data/app/com.bluestacks.settings",
        "/.bluestacks/",
        "/system/bin/nox-prop",
        "/system/lib/libnoxspeedup.so",
        "/system/fstab.nox",
        "/data/property/persist.nox.sdk",
        "/data/data/com.mumu.launcher",
        "/data/misc/mumu",
        "/data/data/com.android.settings.ldmnq",
        "/system/app/ldAppStore",
        "/system/app/ldAppStore",
        "/mnt/shared",
        "/mnt/windows",
        "/system/bin/androVM-prop",
        "/system/bin/microvirt-prop",
        "/init.goldfish.rc",
        "/sys/module/goldfish_audio",
        "/sys/module/goldfish_sync"
    )

    // 常见的QEMU属性
    private val QEMU_PROPERTIES = listOf(
        "init.svc.qemud",
        "init.svc.qemu-props",
        "qemu.sf.fake_camera",
        "ro.kernel.android.qemud",
        "ro.genymotion.version",
        "qemu.adb.secure"
    )

    // 常见的模拟器设备文件
    private val EMULATOR_DEVICE_FILES = listOf(
        "/system/lib/libc_malloc_debug_qemu.so",
        "/sys/qemu_trace",
        "/system/bin/qemu-props",
        "/dev/socket/qemud",
        "/dev/qemu_pipe",
        "/system/lib/lib/tinyalsa.generic.so",
        "/system/lib/lib/gps.goldfish.so",
        "/dev/ranchu_ipc",
        "/system/lib64/hw/gralloc.ranchu.so",
        "/system/lib64/hw/vulkan.ranchu.so",
        "/vendor/lib64/hw/gralloc.ranchu.so",
        "/vendor/lib/hw/audio.primary.ranchu.so",
        "/vendor/lib/hw/camera.ranchu.so",
        "/vendor/lib/hw/gatekeeper.ranchu.so",
        "/vendor/lib/hw/gps.ranchu.so",
        "/vendor/lib/hw/gralloc.ranchu.so",
        "/vendor/lib/hw/lights.ranchu.so",
        "/vendor/lib/hw/sensors.ranchu.so",
        "/dev/socket/genyd",
        "/dev/socket/baseband_genyd",
        "/system/lib/libgenyd.so",
        "/system/lib/libandroid_servers_genyd.so",
        "/system/lib/hw/gps.goldfish.so",
        "/system/lib/hw/sensors.goldfish.so",
        "/system/lib/hw/camera.goldfish.so",
        "/system/lib/hw/gralloc.goldfish.so",
        "/system/lib/hw/audio.primary.goldfish.so",
        "/system/lib/hw/lights.goldfish.so"
    )

    // VirtualBox 常见文件
    private val VIRTUALBOX_FILES = listOf(
        "/dev/vboxguest",
        "/dev/vboxuser",
        "/dev/virtualbox/",
        "/system/lib/vboxguest.ko",
        "/system/lib/vboxsf.ko"
    )

    // 其他模拟器文件
    val OTHER_EMULATOR_FILES = listOf(
        "/system/bin/androVM-prop",
        "/system/bin/microvirt-prop",
        "/system/lib/libdroid4x.so",
        "/system/lib/libdroid4x_codec.so",
        "/system/lib/libldutils_nox.so"
    )

    /**
     * 计算总磁盘空间（字节）
     */
    fun calculateDiskSpaceInBytes(): Long {
        // blockSize and blockCount are Int, so the product is taken after toLong to avoid Int
        // overflow: 4096-byte blocks times 30,000,000 blocks is about 122.9 GB, far above
        // Int.MAX_VALUE. Unlike getDiskSpace, there is no catch here, so a StatFs failure reaches
        // the caller.
        val dataStat = StatFs(Environment.getDataDirectory().path)
        val blockSize = dataStat.blockSize
        val totalBlocks = dataStat.blockCount
        return totalBlocks.toLong() * blockSize
    }

    /**
     * 计算可用内存（字节）
     */
    fun calculateFreeRamInBytes(context: Context): Long {
        // getMemoryInfo fills memInfo in place; availMem is read only after that call.
        val memInfo = ActivityManager.MemoryInfo()
        val activityManager = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        activityManager.getMemoryInfo(memInfo)
        return memInfo.availMem
    }

    /**
     * 计算总内存（字节）
     */
    fun calculateTotalRamInBytes(context: Context): Long {
        // Takes its own snapshot, so a caller that also asks for free RAM gets two readings taken
        // at slightly different moments.
        val memInfo = ActivityManager.MemoryInfo()
        val activityManager = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        activityManager.getMemoryInfo(memInfo)
        return memInfo.totalMem
    }

    /**
     * Used space is total bytes minus the bytes available to the app, with both products in Long.
     * For example, 4096-byte blocks, 1000 total and 250 available give 4,096,000 - 1,024,000 =
     * 3,072,000. The return inside let exits the whole function.
     */
    fun calculateUsedDiskSpaceInBytes(path: String?): Long {
        val stat = StatFs(path)
        val blockSize = stat.blockSize.toLong()
        let {
            val totalBlocks = stat.blockCount.toLong()
            val availableBlocks = stat.availableBlocks.toLong()
            return blockSize * totalBlocks - blockSize * availableBlocks
        }
    }

    /**
     * 计算已用内存（字节）
     */
    fun calculateUsedRamBytes(context: Context): Long {
        // Total and free come from two separate getMemoryInfo calls, so the difference is clamped
        // at 0 in case free ever reads higher than total.
        val totalMemory = calculateTotalRamInBytes(context)
        val freeMemory = calculateFreeRamInBytes(context)
        val usedMemory = totalMemory - freeMemory
        return if (usedMemory > 0) usedMemory else 0L
    }

    /**
     * 获取电池状态
     */
    fun getBatteryState(context: Context): BatteryState {
        // Delegates entirely to BatteryState.get with the same context.
        return BatteryState.get(context)
    }

    /**
     * 获取设备架构
     */
    fun getDeviceArchitecture(): Int {
        // Null or empty ABI gives ARCHITECTURE_UNKNOWN, and so does an ABI with no entry in the
        // map.
        val cpuAbi = Build.CPU_ABI
        if (TextUtils.isEmpty(cpuAbi)) {
            return ARCHITECTURE_UNKNOWN
        }

        // After the isEmpty check cpuAbi is non-null here, so the return below is reached only
        // when cpuAbi was null.
        cpuAbi?.let {
            return ARCHITECTURE_CODES[it.lowercase(Locale.US)] ?: ARCHITECTURE_UNKNOWN
        }
        return ARCHITECTURE_UNKNOWN
    }

    /**
     * 获取CPU核心数
     */
    fun getDeviceCores(): Int {
        // Processors currently available to the runtime, which the system may report as fewer than
        // the physical count.
        return Runtime.getRuntime().availableProcessors()
    }

    /**
     * 获取设备状态标志位
     */
    fun getDeviceState(context: Context): Int {
        // Bits combine with or. For example, an emulator with a debugger attached and no root
        // gives 0x1 | 0x4 = 5. isRooted calls isEmulator again, but that second call is answered
        // from the cache.
        var flags = 0
        if (isEmulator(context)) {
            flags = flags or 0x1
        }
        if (isRooted(context)) {
            flags = flags or 0x2
        }
        if (isDebuggerAttached()) {
            flags = flags or 0x4
        }
        return flags
    }

    /**
     * 获取总磁盘空间（字节）
     */
    fun getDiskSpace(): Long {
        // Uses the Long getters, so no Int overflow, and any exception is reported as 0.
        return try {
            val stat = StatFs(Environment.getDataDirectory().path)
            stat.blockCountLong * stat.blockSizeLong
        } catch (e: Exception) {
            0L
        }
    }

    /**
     * 获取系统语言
     */
    fun getLanguage(): String {
        return try {
            // Language code of the default locale, such as "zh"; an empty string on failure.
            Locale.getDefault().language
        } catch (e: Exception) {
            ""
        }
    }

    /**
     * 获取屏幕方向
     */
    fun getOrientation(context: Context): Int {
        // Returns the raw Configuration orientation constant unchanged.
        return context.resources.configuration.orientation
    }

    /**
     * 获取接近传感器是否启用
     */
    fun getProximitySensorEnabled(context: Context): Boolean {
        // On an emulator this reports false without querying SensorManager. Otherwise it reports
        // whether a default proximity sensor exists, not whether it is switched on.
        if (isEmulator(context)) {
            return false
        }

        val sensorManager = context.getSystemService(Context.SENSOR_SERVICE) as SensorManager
        return sensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY) != null
    }

    /**
     * 获取分辨率
     */
    fun getResolution(context: Context): String {
        return try {
            // The longer side is always written first, so the string does not depend on rotation.
            // A 1080x2340 portrait screen gives "2340*1080".
            val metrics: DisplayMetrics = context.resources.displayMetrics
            val width: Int = metrics.widthPixels
            val height: Int = metrics.heightPixels

            // 确保width总是较大的值
            val actualWidth = if (width > height) width else height
            // When width equals height, both sides take the same value, e.g. "1000*1000".
            val actualHeight = if (width <= height) width else height

            "$actualWidth*$actualHeight"
        } catch (e: Exception) {
            ""
        }
    }

    /**
     * 检查调试器是否已附加
     */
    fun isDebuggerAttached(): Boolean {
        // True while a debugger is connected, and also while the app is waiting for one to attach.
        return Debug.isDebuggerConnected() || Debug.waitingForDebugger()
    }

    /**
     * 检查是否是模拟器
     */
    fun isEmulator(context: Context): Boolean {
        // 检查缓存
        emulatorCache?.let {
            // Lock-free fast path; @Volatile ensures a value written by another thread is seen
            // here.
            return it
        }

        // The cache is checked again under the lock, so only one thread runs the costly probes,
        // which read files and may spawn getprop processes.
        synchronized(this) {
            emulatorCache?.let { result ->
                return result
            }

            // The result is kept for the life of the process and is never reset. If a probe throws
            // out of checkEmulator, nothing is cached and the next call retries.
            val result = checkEmulator()
            emulatorCache = result
            return result
        }
    }

    /**
     * 检查是否已Root
     */
    fun isRooted(context: Context): Boolean {
        // The emulator result decides whether the test-keys and su checks count at all.
        val isEmulator = isEmulator(context)

        // 非模拟器环境下检查构建标签
        val tags = Build.TAGS
        // test-keys in the build tags counts as root only on a non-emulator.
        if (!isEmulator && tags != null && tags.contains("test-keys")) {
            return true
        }

        // 检查是否有Superuser应用
        if (File("/system/app/Superuser.apk").exists()) {
            // Superuser.apk counts as root whether or not the device is an emulator.
            return true
        }

        // 非模拟器环境下检查是否有su二进制文件
        val su = File("/system/xbin/su")
        // The su binary counts only on a non-emulator.
        return !isEmulator && su.exists()
    }

    /**
     * 核心模拟器检测逻辑
     */
    private fun checkEmulator(): Boolean {
        // || stops at the first true, so later probes, including the getprop processes in
        // hasQemuProperty, run only when the earlier ones find nothing.
        return hasEmulatorCpu() ||
                hasQemuFile() ||
                hasQemuProperty() ||
                hasEmulatorHardwareFiles() ||
                hasEmulatorBuildInfo()
    }

    /**
     * 检查CPU架构
     */
    private fun hasEmulatorCpu(): Boolean {
        return try {
            // /proc/cpuinfo is read before the ABI test. If that read throws, the catch returns
            // false even on an x86 device.
            val abis = Build.SUPPORTED_ABIS
            // 读取CPU信息，读取失败时视为非模拟器
            val cpuinfo = File("/proc/cpuinfo").readText().lowercase()

            // 检查ABI
            if (abis.any { it.contains("x86") }) {
                // Any supported ABI containing "x86" matches, which includes x86_64.
                return true
            }

            // 检查CPU信息
            when {
                // The text is lowercased, so "Intel" or "AMD" match. These are plain substring
                // tests anywhere in the file.
                cpuinfo.contains("intel") -> true
                cpuinfo.contains("amd") -> true
                cpuinfo.contains("qemu") -> true
                cpuinfo.contains("virtual") -> true
                cpuinfo.contains("goldfish") -> true
                cpuinfo.contains("ranchu") -> true
                // cpuinfo separates field and value with a tab. The "cpu part" test matches any
                // part value that begins with 0x000.
                cpuinfo.contains("cpu implementer\t: 0x00") -> true // 模拟器常见标识
                cpuinfo.contains("cpu part\t: 0x000") -> true
                else -> false
            }
        } catch (e: Exception) {
            false
        }
    }

    /**
     * 检查QEMU特征文件
     */
    private fun hasQemuFile(): Boolean {
        // 检查常见模拟器文件
        QEMU_FILES.forEach { path ->
            try {
                // Only existence is tested. An exception on one path skips that path and the loop
                // goes on.
                if (File(path).exists()) {
                    return true
                }
            } catch (e: Exception) {
                // 忽略单个文件检查异常
            }
        }
        return false
    }

    /**
     * 检查QEMU属性
     */
    private fun hasQemuProperty(): Boolean {
        // 检查QEMU相关属性
        QEMU_PROPERTIES.forEach { propertyName ->
            try {
                // Any non-empty value counts as a hit, while a null or "" from getSystemProperty
                // counts as absent.
                val value = getSystemProperty(propertyName)
                if (!value.isNullOrEmpty()) {
                    return true
                }
            } catch (e: Exception) {
                // 忽略单个属性检查异常
            }
        }
        return false
    }

    /**
     * 检查模拟器硬件文件
     */
    private fun hasEmulatorHardwareFiles(): Boolean {
        // 检查模拟器相关设备文件
        val allEmuFiles =
            EMULATOR_DEVICE_FILES + VIRTUALBOX_FILES + OTHER_EMULATOR_FILES

        // The three lists are checked in order, and some paths repeat entries from QEMU_FILES.
        allEmuFiles.forEach { path ->
            try {
                if (File(path).exists()) {
                    return true
                }
            } catch (e: Exception) {
                // 忽略单个文件检查异常
            }
        }

        // 额外检查：/proc目录下的关键文件
        try {
            // Any exception in this block returns false at once, so the hw directory scan below is
            // skipped too.
            val procDir = File("/proc")
            // listFiles may return null, in which case the /proc scan is skipped and the
            // build.prop check still runs.
            procDir.listFiles()?.forEach { file ->
                val name = file.name
                if (name.contains("qemu", ignoreCase = true) ||
                    name.contains("goldfish", ignoreCase = true) ||
                    name.contains("ranchu", ignoreCase = true) ||
                    name.contains("vbox", ignoreCase = true)
                ) {
                    return true
                }

                // canonicalPath resolves links and can throw an IOException. That lands in the
                // catch below and ends the whole probe with false.
                val canonicalPath = file.canonicalPath
                if (canonicalPath.contains("qemu", ignoreCase = true) ||
                    canonicalPath.contains("goldfish", ignoreCase = true) ||
                    canonicalPath.contains("ranchu", ignoreCase = true) ||
                    canonicalPath.contains("vbox", ignoreCase = true)
                ) {
                    return true
                }
            }

            // 检查/system/build.prop中的模拟器关键字
            val buildProp = File("/system/build.prop")
            if (buildProp.exists() && buildProp.canRead()) {
                // useLines closes the reader, and any stops at the first matching line.
                val content = buildProp.bufferedReader().useLines { lines ->
                    lines.any { line ->
                        line.contains("goldfish", ignoreCase = true) ||
                                line.contains("ranchu", ignoreCase = true) ||
                                line.contains("sdk_gphone", ignoreCase = true) ||
                                line.contains("android_sdk", ignoreCase = true) ||
                                line.contains("sdk_phone", ignoreCase = true) ||
                                line.contains("sdk_x86", ignoreCase = true) ||
                                line.contains("sdk_x86_64", ignoreCase = true)
                    }
                }
                if (content) {
                    return true
                }
            }

        } catch (e: Exception) {
            // 检查出错时视为非模拟器
            return false
        }

        // 检查/vendor/lib/hw和/system/lib/hw目录
        try {
            // Library directories for both 32-bit and 64-bit layouts; a missing directory gives
            // null from listFiles and is skipped.
            val hwDirs = listOf(
                "/vendor/lib/hw",
                "/vendor/lib64/hw",
                "/system/lib/hw",
                "/system/lib64/hw"
            )

            for (hwDir in hwDirs) {
                File(hwDir).listFiles()?.forEach { file ->
                    val name = file.name
                    // "emu" is a plain substring, so any library name containing it counts as a
                    // hit.
                    if (name.contains("ranchu", ignoreCase = true) ||
                        name.contains("goldfish", ignoreCase = true) ||
                        name.contains("emu", ignoreCase = true) ||
                        name.contains("qemu", ignoreCase = true)
                    ) {
                        return true
                    }
                }
            }
        } catch (e: Exception) {
            // 忽略检查异常
        }

        // Reached only when every file, /proc, build.prop and hw check found nothing.
        return false
    }

    /**
     * 检查构建信息
     */
    private fun hasEmulatorBuildInfo(): Boolean {
        // && binds tighter than ||, so the first clause needs both BRAND and DEVICE to start with
        // "generic". There is no catch here, so an exception would propagate through
        // checkEmulator.
        return Build.BRAND.startsWith("generic") && Build.DEVICE.startsWith("generic") ||
                Build.FINGERPRINT.startsWith("generic") ||
                Build.FINGERPRINT.startsWith("vbox") ||
                Build.FINGERPRINT.startsWith("test-keys") ||
                Build.FINGERPRINT.startsWith("unknown") ||
                Build.FINGERPRINT.contains("sdk_gphone") ||
                Build.FINGERPRINT.contains("emulator") ||
                Build.MODEL.contains("google_sdk") ||
                Build.MODEL.contains("Emulator") ||
                Build.MODEL.contains("Android SDK built for x86") ||
                Build.HARDWARE.contains("goldfish") ||
                Build.HARDWARE.contains("ranchu") ||
                Build.HARDWARE.contains("vbox") ||
                Build.MANUFACTURER.contains("Genymotion") ||
                Build.PRODUCT.contains("sdk_google") ||
                Build.PRODUCT.contains("google_sdk") ||
                Build.PRODUCT.contains("sdk") ||
                Build.PRODUCT.contains("sdk_x86") ||
                Build.PRODUCT.contains("vbox86p") ||
                Build.PRODUCT.contains("emulator") ||
                Build.PRODUCT.contains("simulator")
    }

    /**
     * 获取系统属性
     */
    private fun getSystemProperty(key: String): String? {
        // process stays null if exec throws, so the finally block only destroys a process that was
        // actually started.
        var process: Process? = null
        try {
            // 方法1: 使用getprop命令
            process = Runtime.getRuntime().exec("getprop $key")
            return process.inputStream.bufferedReader().use { reader ->
                reader.readLine()
            }
        } catch (e: Exception) {
            // Reached only when starting or reading the getprop process threw.
            var value: String? = null
            // 方法2: 使用系统属性
            try {
                // Reflection is tried when System.getProperty throws or gives null, as it does
                // for Android system properties.
                value = System.getProperty(key)
            } catch (propertyError: Exception) {
                // 忽略
            }
            // Reflection runs only when System.getProperty threw or returned null.
            if (value == null) {
                // 方法3: 使用反射获取
                try {
                    val systemPropertiesClass = Class.forName("android.os.SystemProperties")
                    val getMethod = systemPropertiesClass.getMethod("get", String::class.java)
                    // get is static, so it is invoked with a null receiver; a non-String result
                    // leaves value as null.
                    val result = getMethod.invoke(null, key)
                    if (result is String) {
                        value = result
                    }
                } catch (reflectionError: Exception) {
                    // 忽略
                }
            }
            return value
        } finally {
            // Runs on both the success and failure paths and ends any getprop process that was
            // started.
            process?.destroy()
        }
    }
}
