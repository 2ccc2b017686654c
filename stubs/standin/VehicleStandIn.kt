// Stand-in for the car's Android head unit, a device that can't be had here. It speaks ADB over TCP
// as dadb does (CNXN without AUTH, OPEN/OKAY/WRTE/CLSE, shell v2 with exit codes, and
// `exec:cmd package install -S`), runs the shell command lines the program sends through a small
// shell (quotes, `|`, `&&`, `||`, `>`, `>>`, `2>`) over a model of the car: properties (the VIN, or
// none), settings, the current Android user, packages per user, files under a folder, app ops and
// grants, and `am start`. Anything else is "not found" with exit code 127. Pairing is a plain-text
// exchange on its own port that accepts only its code. Started by stubs/start.sh or by the tests.
package standin

import java.io.ByteArrayOutputStream
import java.io.DataInputStream
import java.io.EOFException
import java.io.File
import java.io.OutputStream
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.Base64
import kotlin.concurrent.thread

class VehicleStandIn(
    host: String,
    adbPort: Int,
    pairPort: Int,
    private val pairingCode: String,
    vin: String?,
    /** Where the VIN sits: "property", "setting", or "dump" (only in the full `getprop` listing). */
    vinPlace: String,
    private val currentUser: Int,
    /** Android users that have the store before anything is installed (current + 1 is the passenger). */
    storeUsers: Set<Int>,
    /** The car's file system: a device path /a/b is the file a/b under this folder. */
    private val root: File,
) {
    private val properties = sortedMapOf(
        "ro.product.manufacturer" to "Lynk & Co",
        "ro.product.model" to "Head unit stand-in",
        "ro.build.version.release" to "11",
    )
    private val settings = mutableMapOf<String, String>()

    /** Package name to the manifest of its installed code, the same for every user (as on Android). */
    val packages = mutableMapOf<String, ApkManifest>()
    val installedFor = mutableMapOf<String, MutableSet<Int>>()
    /** "user package permission" */
    val grants = mutableSetOf<String>()
    /** "user package op" to its mode */
    val appOps = mutableMapOf<String, String>()
    /** "user component" of every activity started */
    val started = mutableListOf<String>()

    private val adbServer = ServerSocket(adbPort, 50, InetAddress.getByName(host))
    private val pairServer = ServerSocket(pairPort, 50, InetAddress.getByName(host))
    val adbPort: Int get() = adbServer.localPort
    val pairPort: Int get() = pairServer.localPort

    init {
        when {
            vin == null -> Unit
            vinPlace == "property" -> properties["ro.boot.vin"] = vin
            vinPlace == "setting" -> settings["secure vehicle_vin"] = vin
            vinPlace == "dump" -> properties["vendor.car.info.vin_code"] = vin
            else -> throw IllegalArgumentException("unknown VIN place: $vinPlace")
        }
        if (storeUsers.isNotEmpty()) {
            packages[STORE] = ApkManifest(STORE, 1, "1.0", emptySet(), setOf("$STORE.LoginActivity"))
            installedFor[STORE] = storeUsers.toMutableSet()
        }
    }

    fun start() = apply {
        thread(isDaemon = true) { acceptEach(adbServer, ::serveAdb) }
        thread(isDaemon = true) { acceptEach(pairServer, ::servePairing) }
    }

    fun stop() {
        adbServer.close()
        pairServer.close()
    }

    private fun acceptEach(server: ServerSocket, serve: (Socket) -> Unit) {
        while (!server.isClosed) {
            val socket = try { server.accept() } catch (_: Exception) { return }
            thread(isDaemon = true) {
                try {
                    socket.use(serve)
                } catch (_: EOFException) {
                    // The peer only probed the port, or hung up.
                } catch (e: Exception) {
                    println("connection ended: $e")
                }
            }
        }
    }

    private fun servePairing(socket: Socket) {
        val code = socket.getInputStream().bufferedReader().readLine()
        val accepted = code == pairingCode
        println("pair: ${if (accepted) "accepted" else "refused"}")
        socket.getOutputStream().write((if (accepted) "OK\n" else "FAIL\n").toByteArray())
    }

    // ---- ADB transport ----

    private class Message(val command: Int, val arg0: Int, val arg1: Int, val payload: ByteArray)

    /** An APK being received by `exec:cmd package install -S SIZE`. */
    private class Install(val peerId: Int, val size: Int, val options: List<String>) {
        val bytes = ByteArrayOutputStream()
    }

    private fun serveAdb(socket: Socket) {
        socket.tcpNoDelay = true
        val input = DataInputStream(socket.getInputStream().buffered())
        val output = socket.getOutputStream()
        val installs = mutableMapOf<Int, Install>()
        var nextId = 1
        while (true) {
            val message = readMessage(input)
            when (message.command) {
                CNXN -> send(output, CNXN, VERSION, MAX_PAYLOAD, "device::ro.product.name=car;features=shell_v2,cmd".toByteArray())
                OPEN -> {
                    val id = nextId++
                    val destination = message.payload.decodeToString().trimEnd('\u0000')
                    send(output, OKAY, id, message.arg0)
                    when {
                        destination.startsWith("shell,v2,raw:") -> {
                            val result = runShell(destination.removePrefix("shell,v2,raw:"))
                            val packets = shellPacket(1, result.out) + shellPacket(2, result.err) +
                                shellPacket(3, byteArrayOf(result.code.toByte()))
                            send(output, WRTE, id, message.arg0, packets)
                            send(output, CLSE, id, message.arg0)
                        }
                        destination.startsWith("exec:cmd package install -S ") -> {
                            val words = destination.removePrefix("exec:cmd package install -S ").split(' ')
                            installs[id] = Install(message.arg0, words[0].toInt(), words.drop(1))
                        }
                        else -> {
                            println("unknown service: $destination")
                            send(output, CLSE, id, message.arg0)
                        }
                    }
                }
                WRTE -> {
                    send(output, OKAY, message.arg1, message.arg0)
                    val install = installs[message.arg1] ?: continue
                    install.bytes.write(message.payload)
                    if (install.bytes.size() >= install.size) {
                        installs.remove(message.arg1)
                        val reply = install(install.bytes.toByteArray(), install.options)
                        send(output, WRTE, message.arg1, install.peerId, "$reply\n".toByteArray())
                        send(output, CLSE, message.arg1, install.peerId)
                    }
                }
                CLSE -> installs.remove(message.arg1)
            }
        }
    }

    private fun readMessage(input: DataInputStream): Message {
        val header = ByteArray(24).also { input.readFully(it) }
        val fields = ByteBuffer.wrap(header).order(ByteOrder.LITTLE_ENDIAN)
        val command = fields.int
        val arg0 = fields.int
        val arg1 = fields.int
        val length = fields.int
        return Message(command, arg0, arg1, ByteArray(length).also { input.readFully(it) })
    }

    private fun send(output: OutputStream, command: Int, arg0: Int, arg1: Int, payload: ByteArray = ByteArray(0)) {
        val header = ByteBuffer.allocate(24).order(ByteOrder.LITTLE_ENDIAN)
            .putInt(command).putInt(arg0).putInt(arg1).putInt(payload.size)
            .putInt(payload.sumOf { it.toInt() and 0xFF }).putInt(command.inv())
        synchronized(output) {
            output.write(header.array())
            output.write(payload)
            output.flush()
        }
    }

    private fun shellPacket(id: Int, data: ByteArray): ByteArray =
        if (data.isEmpty() && id != 3) ByteArray(0)
        else ByteBuffer.allocate(5 + data.size).order(ByteOrder.LITTLE_ENDIAN).put(id.toByte()).putInt(data.size).put(data).array()

    // ---- The car ----

    private fun install(apk: ByteArray, options: List<String>): String = synchronized(this) {
        val manifest = try {
            ApkManifest.read(apk)
        } catch (e: Exception) {
            return "Failure [INSTALL_PARSE_FAILED_NOT_APK: ${e.message}]"
        }
        val user = option(options, "--user")?.toIntOrNull() ?: currentUser
        packages[manifest.packageName] = manifest
        installedFor.getOrPut(manifest.packageName) { mutableSetOf() }.add(user)
        File(root, "data/app/${manifest.packageName}/base.apk").apply { parentFile.mkdirs() }.writeBytes(apk)
        println("installed ${manifest.packageName} ${manifest.versionName} for user $user")
        "Success"
    }

    private class Result(val out: ByteArray = ByteArray(0), val err: ByteArray = ByteArray(0), val code: Int = 0) {
        constructor(out: String, err: String = "", code: Int = 0) : this(out.toByteArray(), err.toByteArray(), code)
    }

    /** Runs a command line as the device's sh would: and-or lists of pipelines with redirections. */
    private fun runShell(line: String, stdin: ByteArray = ByteArray(0)): Result = synchronized(this) {
        println("$ $line")
        val out = ByteArrayOutputStream()
        val err = ByteArrayOutputStream()
        var status = 0
        var before: String? = null
        var pipeline = mutableListOf(mutableListOf<Token>())
        for (token in tokenize(line) + Token("", ";")) {
            if (token.operator !in setOf("&&", "||", ";", "|")) {
                pipeline.last() += token
                continue
            }
            if (token.operator == "|") {
                pipeline += mutableListOf<Token>()
                continue
            }
            // An && or || before the pipeline decides from the status so far whether it runs.
            val runs = when (before) { "&&" -> status == 0; "||" -> status != 0; else -> true }
            if (runs && pipeline.first().isNotEmpty()) {
                var input = stdin
                var result = Result()
                for (command in pipeline) {
                    result = runSimple(command, input)
                    input = result.out
                    err.write(result.err)
                }
                out.write(result.out)
                status = result.code
            }
            before = token.operator
            pipeline = mutableListOf(mutableListOf())
        }
        Result(out.toByteArray(), err.toByteArray(), status)
    }

    private class Token(val text: String, val operator: String?)

    private fun tokenize(line: String): List<Token> {
        val tokens = mutableListOf<Token>()
        val word = StringBuilder()
        var inWord = false
        var i = 0
        fun endWord() {
            if (inWord) tokens += Token(word.toString(), null)
            word.clear()
            inWord = false
        }
        while (i < line.length) {
            val c = line[i]
            when {
                c == '\'' -> { val end = line.indexOf('\'', i + 1); word.append(line, i + 1, end); i = end; inWord = true }
                c == '"' -> {
                    i++
                    while (line[i] != '"') {
                        if (line[i] == '\\' && line[i + 1] in "\"\\$`") i++
                        word.append(line[i++])
                    }
                    inWord = true
                }
                c == '\\' -> { word.append(line[++i]); inWord = true }
                c.isWhitespace() -> endWord()
                c == '>' && word.toString() == "2" && inWord -> { word.clear(); inWord = false; tokens += Token("2>", "2>") }
                c in "|&;>" -> {
                    endWord()
                    val two = line.substring(i, minOf(i + 2, line.length))
                    val op = if (two in setOf("||", "&&", ">>")) two.also { i++ } else c.toString()
                    tokens += Token(op, op)
                }
                else -> { word.append(c); inWord = true }
            }
            i++
        }
        endWord()
        return tokens
    }

    private fun runSimple(tokens: List<Token>, stdin: ByteArray): Result {
        val words = mutableListOf<String>()
        var redirect: Token? = null
        var target: File? = null
        var dropErr = false
        val iterator = tokens.iterator()
        for (token in iterator) when (token.operator) {
            ">", ">>" -> { redirect = token; target = file(iterator.next().text) }
            "2>" -> { iterator.next(); dropErr = true }
            else -> words += token.text
        }
        if (target != null && !target.parentFile.isDirectory) {
            return Result("", "sh: can't create ${target.path}: No such file or directory\n", 1)
        }
        val result = if (words.isEmpty()) Result() else runCommand(words, stdin)
        val err = if (dropErr) ByteArray(0) else result.err
        if (target == null) return Result(result.out, err, result.code)
        if (redirect?.operator == ">>") target.appendBytes(result.out) else target.writeBytes(result.out)
        return Result(ByteArray(0), err, result.code)
    }

    private fun file(path: String) = File(root, path.removePrefix("/"))

    private fun option(words: List<String>, name: String): String? =
        words.indexOf(name).takeIf { it >= 0 }?.let { words.getOrNull(it + 1) }

    private fun runCommand(words: List<String>, stdin: ByteArray): Result {
        val args = words.drop(1)
        val user = option(words, "--user")?.toIntOrNull() ?: 0
        val operands = words.filterIndexed { i, w -> !w.startsWith("-") && words.getOrNull(i - 1) != "--user" && words.getOrNull(i - 1) != "-n" }
        return when (words[0]) {
            "sh" -> if (args.firstOrNull() == "-c") runShell(args.getOrElse(1) { "" }, stdin) else Result("", "sh: no script\n", 2)
            "true" -> Result()
            "getprop" -> if (args.isEmpty()) Result(properties.entries.joinToString("") { "[${it.key}]: [${it.value}]\n" })
                else Result((properties[args[0]] ?: "") + "\n")
            "settings" -> if (args.size == 3 && args[0] == "get") Result((settings["${args[1]} ${args[2]}"] ?: "null") + "\n")
                else Result("", "settings: bad arguments\n", 255)
            "grep" -> {
                val flags = args.filter { it.startsWith("-") }.joinToString("")
                val pattern = Regex(args.first { !it.startsWith("-") }, if ('i' in flags) setOf(RegexOption.IGNORE_CASE) else emptySet())
                val lines = stdin.decodeToString().lines().filter { it.isNotEmpty() && pattern.containsMatchIn(it) }
                Result(lines.joinToString("") { "$it\n" }, "", if (lines.isEmpty()) 1 else 0)
            }
            "printf" -> if (args.isEmpty()) Result("", "printf: needs a format\n", 1) else {
                val values = args.drop(1).iterator()
                Result(args.getOrElse(0) { "" }.replace(Regex("%[s%]")) { if (it.value == "%%") "%" else if (values.hasNext()) values.next() else "" })
            }
            "base64" -> {
                // Decodes the file operand, or standard input without one.
                val source = operands.getOrNull(1)?.let { file(it) }
                when {
                    args.firstOrNull() !in setOf("-d", "--decode") -> Result("", "base64: only decoding is supported\n", 1)
                    source != null && !source.isFile -> Result("", "base64: ${operands[1]}: No such file or directory\n", 1)
                    else -> try {
                        Result(Base64.getMimeDecoder().decode((source?.readBytes() ?: stdin).decodeToString().trim()))
                    } catch (_: IllegalArgumentException) {
                        Result("", "base64: invalid input\n", 1)
                    }
                }
            }
            "rm" -> {
                val missing = operands.drop(1).filter { !file(it).delete() && !file(it).exists() }
                if ("-f" in args || missing.isEmpty()) Result()
                else Result("", missing.joinToString("") { "rm: $it: No such file or directory\n" }, 1)
            }
            "mkdir" -> if (operands.drop(1).all { file(it).mkdirs() || file(it).isDirectory }) Result()
                else Result("", "mkdir: cannot create directory\n", 1)
            "chmod" -> if (operands.size == 3 && file(operands[2]).exists()) Result()
                else Result("", "chmod: ${operands.getOrNull(2)}: No such file or directory\n", 1)
            "am" -> when (args.firstOrNull()) {
                "get-current-user" -> Result("$currentUser\n")
                "start" -> startActivity(option(words, "--user")?.toIntOrNull() ?: currentUser, option(words, "-n").orEmpty())
                else -> Result("", "am: unknown command\n", 255)
            }
            "pm" -> when (args.firstOrNull()) {
                "path" -> operands.getOrNull(2).let { pkg ->
                    if (pkg != null && user in installedFor[pkg].orEmpty()) Result("package:/data/app/$pkg/base.apk\n")
                    else Result("", "", 1)
                }
                "grant" -> {
                    val (pkg, permission) = operands.drop(2)
                    when {
                        user !in installedFor[pkg].orEmpty() -> Result("", "Exception occurred while executing 'grant':\njava.lang.IllegalArgumentException: Unknown package: $pkg\n", 255)
                        permission !in packages.getValue(pkg).permissions ->
                            Result("", "Exception occurred while executing 'grant':\njava.lang.SecurityException: Package $pkg has not requested permission $permission\n", 255)
                        else -> Result().also { grants += "$user $pkg $permission"; println("granted $permission to $pkg for user $user") }
                    }
                }
                "uninstall" -> operands.getOrNull(2).let { pkg ->
                    if (pkg != null && installedFor[pkg]?.remove(user) == true) Result("Success\n")
                    else Result("Failure [not installed for $user]\n", "", 1)
                }
                else -> Result("", "pm: unknown command\n", 255)
            }
            "cmd" -> if (args.take(2) == listOf("appops", "set") && operands.size == 6) {
                val (pkg, op, mode) = operands.drop(3)
                if (user in installedFor[pkg].orEmpty()) Result().also { appOps["$user $pkg $op"] = mode; println("appop $op $mode for $pkg, user $user") }
                else Result("", "Error: Unknown package: $pkg\n", 255)
            } else Result("", "cmd: unknown command\n", 255)
            else -> Result("", "sh: ${words[0]}: not found\n", 127)
        }
    }

    private fun startActivity(user: Int, component: String): Result {
        val pkg = component.substringBefore('/')
        val activity = component.substringAfter('/').let { if (it.startsWith(".")) pkg + it else it }
        if (user !in installedFor[pkg].orEmpty() || activity !in packages.getValue(pkg).activities) {
            return Result("Starting: Intent { cmp=$component }\n", "Error: Activity class {$component} does not exist.\n", 1)
        }
        started += "$user $component"
        println("started $component for user $user")
        return Result("Starting: Intent { cmp=$component }\nStatus: ok\nLaunchState: COLD\nActivity: $component\nComplete\n")
    }

    private companion object {
        const val STORE = "store.stefano.appstore"
        const val CNXN = 0x4e584e43
        const val OPEN = 0x4e45504f
        const val OKAY = 0x59414b4f
        const val WRTE = 0x45545257
        const val CLSE = 0x45534c43
        const val VERSION = 0x01000001
        const val MAX_PAYLOAD = 256 * 1024
    }
}

/**
 * `--host ADDRESS --port N --pair-port N --pair-code CODE [--vin VIN --vin-place property|setting|dump]
 *  --user N [--store-users N,N] --root DIR`
 */
fun main(args: Array<String>) {
    val options = args.toList().chunked(2).associate { it[0].removePrefix("--") to it.getOrElse(1) { "" } }
    val standIn = VehicleStandIn(
        host = options["host"] ?: "127.0.0.1",
        adbPort = options["port"]?.toInt() ?: 5555,
        pairPort = options["pair-port"]?.toInt() ?: 0,
        pairingCode = options.getValue("pair-code"),
        vin = options["vin"]?.ifBlank { null },
        vinPlace = options["vin-place"] ?: "property",
        currentUser = options["user"]?.toInt() ?: 10,
        storeUsers = options["store-users"].orEmpty().split(',').mapNotNull { it.trim().toIntOrNull() }.toSet(),
        root = File(options.getValue("root")),
    ).start()
    println("Vehicle stand-in: ADB on ${standIn.adbPort}, pairing on ${standIn.pairPort}")
    // The stand-in's threads are daemons (the tests start it in-process), so main waits for good.
    Thread.currentThread().join()
}
