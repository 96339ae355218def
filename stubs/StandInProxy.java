/*
 * Stand-in for the BungeeCord proxy, which no registry serves: a plain ProxyServer that loads the
 * plug-in jars of the folder it is given through the API's own PluginManager, then reads player
 * actions from standard input, one a line, and fires the proxy's events for them:
 *   join <player> [<server> [permission ...]]   switch <player> <server>   quit <player>
 * A player joined with no server has not reached one yet, as when its first server is down.
 * It prints the proxy's log and every message that a player is sent, as legacy text. Members that
 * neither the plug-in nor the PluginManager calls throw UnsupportedOperationException.
 * Start it with the README's command.
 */
import java.io.*;
import java.lang.reflect.Proxy;
import java.net.*;
import java.nio.charset.StandardCharsets;
import java.util.*;
import java.util.function.BiFunction;
import java.util.logging.*;

import net.md_5.bungee.api.*;
import net.md_5.bungee.api.chat.BaseComponent;
import net.md_5.bungee.api.config.*;
import net.md_5.bungee.api.connection.*;
import net.md_5.bungee.api.event.*;
import net.md_5.bungee.api.plugin.PluginManager;
import net.md_5.bungee.api.scheduler.TaskScheduler;

@SuppressWarnings("deprecation")
public class StandInProxy extends ProxyServer {
	private static final PrintStream out = new PrintStream(new FileOutputStream(FileDescriptor.out), true, StandardCharsets.UTF_8);
	private final File pluginsFolder;
	private final Logger logger = Logger.getLogger("Proxy");
	private final PluginManager pluginManager = new PluginManager(this);
	private final Map<String, ProxiedPlayer> players = new LinkedHashMap<>();
	private final Map<String, ServerInfo> servers = new HashMap<>();
	private final Map<String, Server> connections = new HashMap<>();

	public StandInProxy(File pluginsFolder) {
		this.pluginsFolder = pluginsFolder;
		logger.setUseParentHandlers(false);
		logger.addHandler(new Handler() {
			public void publish(LogRecord record) {
				out.println(record.getLevel() + ": " + new SimpleFormatter().formatMessage(record));
				if (record.getThrown() != null) record.getThrown().printStackTrace(out);
			}
			public void flush() {}
			public void close() {}
		});
	}

	public static void main(String[] args) throws IOException {
		StandInProxy proxy = new StandInProxy(new File(args[0]));
		ProxyServer.setInstance(proxy);
		proxy.pluginManager.detectPlugins(proxy.pluginsFolder);
		proxy.pluginManager.loadPlugins();
		proxy.pluginManager.enablePlugins();
		proxy.play(new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8)));
	}

	/** Plays each line of the input, in the order in which the proxy fires its events. */
	void play(BufferedReader in) throws IOException {
		for (String line; (line = in.readLine()) != null;) {
			String[] words = line.trim().split("\\s+");
			ProxiedPlayer player = words.length > 1 ? players.get(words[1]) : null;
			if (words[0].equals("join") && words.length > 1 && player == null) {
				player = player(words[1], Arrays.asList(words).subList(Math.min(3, words.length), words.length));
				players.put(words[1], player);
				pluginManager.callEvent(new PostLoginEvent(player));
				if (words.length == 2) continue;
				pluginManager.callEvent(new ServerConnectEvent(player, server(words[2]), ServerConnectEvent.Reason.JOIN_PROXY));
				move(player, server(words[2]));
			} else if (words[0].equals("switch") && words.length == 3 && player != null && player.getServer() != null) {
				ServerInfo left = player.getServer().getInfo();
				pluginManager.callEvent(new ServerConnectEvent(player, server(words[2]), ServerConnectEvent.Reason.COMMAND));
				move(player, server(words[2]));
				pluginManager.callEvent(new ServerDisconnectEvent(player, left));
			} else if (words[0].equals("quit") && words.length == 2 && player != null) {
				pluginManager.callEvent(new PlayerDisconnectEvent(player));
				players.remove(words[1]);
				if (player.getServer() == null) continue;
				player.getServer().getInfo().getPlayers().remove(player);
				pluginManager.callEvent(new ServerDisconnectEvent(player, player.getServer().getInfo()));
			} else {
				out.println("Unknown command or player: " + line);
			}
		}
	}

	private void move(ProxiedPlayer player, ServerInfo target) {
		Server old = connections.put(player.getName(), make(Server.class, (member, args) -> member.equals("getInfo") ? target : unsupported()));
		if (old != null) old.getInfo().getPlayers().remove(player);
		target.getPlayers().add(player);
	}

	private ProxiedPlayer player(String name, List<String> permissions) {
		return make(ProxiedPlayer.class, (member, args) -> {
			switch (member) {
			case "getName": case "toString": return name;
			case "hasPermission": return permissions.contains(args[0]);
			case "getServer": return connections.get(name);
			case "sendMessage":
				out.println(name + " <- " + BaseComponent.toLegacyText((BaseComponent[]) args[0]));
				return null;
			default: return unsupported();
			}
		});
	}

	/** The server of that name, made the first time a line names it. */
	private ServerInfo server(String name) {
		List<ProxiedPlayer> on = new ArrayList<>();
		return servers.computeIfAbsent(name, n -> make(ServerInfo.class, (member, args) -> member.equals("getName") ? n
				: member.equals("getPlayers") ? on : unsupported()));
	}

	/** An object of the API's interface whose members answer as given; equal only to itself. */
	private static <T> T make(Class<T> type, BiFunction<String, Object[], Object> answers) {
		return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, (self, method, args) ->
				method.getName().equals("equals") ? self == args[0]
				: method.getName().equals("hashCode") ? System.identityHashCode(self) : answers.apply(method.getName(), args)));
	}

	private static <T> T unsupported() {
		throw new UnsupportedOperationException();
	}

	public Logger getLogger() { return logger; }
	public PluginManager getPluginManager() { return pluginManager; }
	public Collection<ProxiedPlayer> getPlayers() { return players.values(); }
	public File getPluginsFolder() { return pluginsFolder; }

	public String getName() { return unsupported(); }
	public String getVersion() { return unsupported(); }
	public String getTranslation(String name, Object... args) { return unsupported(); }
	public ProxiedPlayer getPlayer(String name) { return unsupported(); }
	public ProxiedPlayer getPlayer(UUID uuid) { return unsupported(); }
	public Map<String, ServerInfo> getServers() { return unsupported(); }
	public ServerInfo getServerInfo(String name) { return unsupported(); }
	public ConfigurationAdapter getConfigurationAdapter() { return unsupported(); }
	public void setConfigurationAdapter(ConfigurationAdapter adapter) { unsupported(); }
	public ReconnectHandler getReconnectHandler() { return unsupported(); }
	public void setReconnectHandler(ReconnectHandler handler) { unsupported(); }
	public void stop() { unsupported(); }
	public void stop(String reason) { unsupported(); }
	public void registerChannel(String channel) { unsupported(); }
	public void unregisterChannel(String channel) { unsupported(); }
	public Collection<String> getChannels() { return unsupported(); }
	public String getGameVersion() { return unsupported(); }
	public int getProtocolVersion() { return unsupported(); }
	public ServerInfo constructServerInfo(String name, InetSocketAddress address, String motd, boolean restricted) { return unsupported(); }
	public ServerInfo constructServerInfo(String name, SocketAddress address, String motd, boolean restricted) { return unsupported(); }
	public CommandSender getConsole() { return unsupported(); }
	public TaskScheduler getScheduler() { return unsupported(); }
	public int getOnlineCount() { return unsupported(); }
	public void broadcast(String message) { unsupported(); }
	public void broadcast(BaseComponent... message) { unsupported(); }
	public void broadcast(BaseComponent message) { unsupported(); }
	public Collection<String> getDisabledCommands() { return unsupported(); }
	public ProxyConfig getConfig() { return unsupported(); }
	public Collection<ProxiedPlayer> matchPlayer(String match) { return unsupported(); }
	public Title createTitle() { return unsupported(); }
}
