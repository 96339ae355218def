/*
 * Broadcasts configurable chat notices on a BungeeCord proxy when players log in, log out or move
 * between backend servers. On enable it loads config.yml from the data folder into the shared
 * config field, first copying the packaged default there if the file is absent, and only then
 * registers itself for events. Each handler checks its section's enabled flag and silent
 * permission, fills the %s, %from% and %to% placeholders, translates & colour codes and sends the
 * text to its recipients.
 */
package us.syroren.owner.joinmessages;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;

import net.md_5.bungee.api.ChatColor;
import net.md_5.bungee.api.chat.TextComponent;
import net.md_5.bungee.api.config.ServerInfo;
import net.md_5.bungee.api.connection.ProxiedPlayer;
import net.md_5.bungee.api.event.PlayerDisconnectEvent;
import net.md_5.bungee.api.event.PostLoginEvent;
import net.md_5.bungee.api.event.ServerConnectEvent;
import net.md_5.bungee.api.event.ServerDisconnectEvent;
import net.md_5.bungee.api.plugin.Listener;
import net.md_5.bungee.api.plugin.Plugin;
import net.md_5.bungee.event.EventHandler;

import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.constructor.CustomClassLoaderConstructor;

import us.syroren.config.Configuration;

public class BungeeMain extends Plugin implements Listener {

	/**
	 * Assigned in onEnable before listener registration, so handlers only run after loading has
	 * been attempted.
	 */
	private Configuration config;
	public void onEnable(){
		 // Builds the same data-folder path that createConfig and loadConfig use.
		 if(new File(this.getDataFolder() + File.separator + "config.yml").exists())
	        {
	            loadConfig();
	        }
	        else
	        {
	        	createConfig();
	        }
		this.getProxy().getPluginManager().registerListener(this, this);
	}
	
	private void createConfig()
    {
        getLogger().severe("Config file not found! Generating...");
        FileOutputStream os = null;
        // The packaged config.yml on the plugin classpath is the copy source; try-with-resources
        // closes it, while os is closed by hand in finally.
        try (InputStream is = BungeeMain.class.getClassLoader().getResourceAsStream("config.yml"))
        {
            // Creates the data folder and any missing parents so the output file can be opened.
            getDataFolder().mkdirs();
            os = new FileOutputStream(getDataFolder() + File.separator + "config.yml");
            // Copies in 2048-byte chunks, writing only the count read returns, until read gives -1
            // at end of stream; a 5000-byte file takes writes of 2048, 2048 and 904.
            byte[] buffer = new byte[2048];
            int length = is.read(buffer);
            while (length != -1)
            {
                os.write(buffer, 0, length);
                length = is.read(buffer);
            }
        }
        catch (IOException e)
        {
            getLogger().severe("Error while loading configuration <CONFIG_WRITE_ERR>:");
            getLogger().severe("Error Message: " + e.getMessage());
            getLogger().severe("Error Cause: " + e.getCause());
            getLogger().severe("Error Location: " + getErrLoc(e));
            getLogger().severe("Stack Trace:");
            e.printStackTrace();
        }
        finally
        {
            // Closing and the reload below run only when the output file was opened, so the copy
            // is closed before it is read back.
            if (os != null) {
                try
                {
                    os.close();
                }
                catch (IOException e)
                {
                    getLogger().severe("Error while loading configuration <CLOSE_STREAM_ERR>:");
                    getLogger().severe("Error Message: " + e.getMessage());
                    getLogger().severe("Error Cause: " + e.getCause());
                    getLogger().severe("Error Location: " + getErrLoc(e));
                    getLogger().severe("Stack Trace:");
                    e.printStackTrace();
                }
                try (InputStream stream = Files.newInputStream(
                        new File(getDataFolder() + File.separator + "config.yml").toPath()))
                {
                    config = new Configuration();
                    Yaml yaml = new Yaml(new CustomClassLoaderConstructor(getClass().getClassLoader()));
                    config = yaml.loadAs(stream, Configuration.class);
                }
                catch (IOException e)
                {
                    getLogger().warning("Error while loading configuration <CONFIG_LOAD_ERR>:");
                    getLogger().warning("Error Message: " + e.getMessage());
                    getLogger().warning("Error Cause: " + e.getCause());
                    getLogger().warning("Error Location: " + getErrLoc(e));
                    getLogger().warning("Attempting to load from packaged configuration...");
                    // Reads the default straight from the plugin jar, so config still gets the
                    // packaged values if the written copy cannot be read.
                    try (InputStream stream = BungeeMain.class.getClassLoader().getResourceAsStream("config.yml"))
                    {
                        config = new Configuration();
                        Yaml yaml = new Yaml(new CustomClassLoaderConstructor(getClass().getClassLoader()));
                        config = yaml.loadAs(stream, Configuration.class);
                    }
                    catch (IOException ex)
                    {
                        getLogger().severe("Error while loading configuration <JAR_CONFIG_LOAD_ERR>:");
                        getLogger().severe("Error Message: " + ex.getMessage());
                        getLogger().severe("Error Cause: " + ex.getCause());
                        getLogger().severe("Error Location: " + getErrLoc(ex));
                        getLogger().severe("Stack Trace:");
                        ex.printStackTrace();
                    }
                }
            }
        }
    }

    /**
     * Walks the stack from the innermost frame and reports the first frame in this class, so an
     * exception raised inside Files.newInputStream during loadConfig is reported with loadConfig
     * as its method.
     */
    private String getErrLoc(IOException e)
    {
        for (StackTraceElement element : e.getStackTrace()) {
            if (element.getClassName().equals(BungeeMain.class.getName())) {
                return "[Class: BungeeMain.class, Line: " + element
                        .getLineNumber() + ", Method: " + element
                        .getMethodName() + "]";
            }
        }
        // Reached when no frame from this class is on the stack.
        return "Can't locate error!";
    }

    private void loadConfig()
    {
        // If reading fails, config stays this empty instance, with its sections unset.
        config = new Configuration();
        // Uses the loader that loaded this plugin to resolve the configuration classes.
        Yaml yaml = new Yaml(new CustomClassLoaderConstructor(getClass().getClassLoader()));
        try (InputStream stream = Files.newInputStream(new File(getDataFolder() + File.separator + "config.yml").toPath()))
        {
            config = yaml.loadAs(stream, Configuration.class);
        }
        catch (IOException e)
        {
            getLogger().severe("Error while loading configuration <CONFIG_LOAD_ERR>:");
            getLogger().severe("Error Message: " + e.getMessage());
            getLogger().severe("Error Cause: " + e.getCause());
            getLogger().severe("Error Location: " + getErrLoc(e));
            getLogger().severe("Stack Trace:");
            e.printStackTrace();
        }
    }
	
	@SuppressWarnings("deprecation")
	@EventHandler
	public void onPostLoginEvent(PostLoginEvent e) {
		// Returns before building any text when the section is disabled or the joining player
		// holds the silent permission.
		if(!config.getMessages().isEnabled()) return;
		if(e.getPlayer().hasPermission(config.getMessages().getSilentPermission())) return;
		for(ProxiedPlayer p : this.getProxy().getPlayers()) {
			String s = config.getMessages().getLogin();
			// replaceAll takes a regular expression, but these placeholders hold no metacharacters
			// and so match literally; a login has no previous server, so %from% gets the fixed
			// text.
			s = s.replaceAll("%s", e.getPlayer().getName());
			s = s.replaceAll("%from%", "the Multiplayer Screen");
			// translateAlternateColorCodes turns &-codes into section-sign codes, and
			// fromLegacyText splits the result into components.
			p.sendMessage(TextComponent.fromLegacyText(ChatColor.translateAlternateColorCodes('&', s)));
		}
	}
	
	@SuppressWarnings("deprecation")
	@EventHandler
	public void onPlayerDisconnectEvent(PlayerDisconnectEvent e) {
		if(!config.getMessages().isEnabled()) return;
		if(e.getPlayer().hasPermission(config.getMessages().getSilentPermission())) return;
		for(ProxiedPlayer p : this.getProxy().getPlayers()) {
			String s = config.getMessages().getLogout();
			s = s.replaceAll("%s", e.getPlayer().getName());
			// At disconnect, getServer still reports the server the player is leaving, or null when
			// the player never reached one.
			s = s.replaceAll("%from%", e.getPlayer().getServer() == null ? "the Multiplayer Screen"
					: e.getPlayer().getServer().getInfo().getName());
			// A logout has no destination server, so %to% always gets the fixed text.
			s = s.replaceAll("%to%", "the Multiplayer Screen");
			p.sendMessage(TextComponent.fromLegacyText(ChatColor.translateAlternateColorCodes('&', s)));
		}
	}
	
	@SuppressWarnings("deprecation")
	@EventHandler
	public void onServerDisconnectEvent(ServerDisconnectEvent sde) {
		if(!config.getSwitchMessages().isEnabled()) return;
		if(sde.getPlayer().hasPermission(config.getSwitchMessages().getSilentPermission())) return;
		// The target fills %from% and the player's current server fills %to%; recipients are the
		// players on the target.
		ServerInfo target = sde.getTarget();
		// Skipped when the player has no current server, since the loop below reads it.
		if(sde.getPlayer().getServer() != null)
			for (ProxiedPlayer p : target.getPlayers())
			{
				if (target.getName() != sde.getPlayer().getServer().getInfo().getName())
				{
					if(p != null) {
						String s = config.getSwitchMessages().getDisconnect();
						s = s.replaceAll("%s", sde.getPlayer().getName());
						s = s.replaceAll("%from%", target.getName());
						s = s.replaceAll("%to%", sde.getPlayer().getServer().getInfo().getName());
						p.sendMessage(TextComponent.fromLegacyText(ChatColor.translateAlternateColorCodes('&', s)));
					}
				}
			}
	}
	
	@SuppressWarnings("deprecation")
	@EventHandler
	public void onServerConnectEvent(ServerConnectEvent sce) {
		if(!config.getSwitchMessages().isEnabled()) return;
		if(sce.getPlayer().hasPermission(config.getSwitchMessages().getSilentPermission())) return;
		// A player with no current server is making the first connection after login, which the
		// login notice covers, so only switches between servers are announced.
		if(sce.getPlayer().getServer() != null)
		for (ProxiedPlayer p : sce.getTarget().getPlayers())
		{
			String s = config.getSwitchMessages().getConnect();
			s = s.replaceAll("%s", sce.getPlayer().getName());
			s = s.replaceAll("%from%", sce.getPlayer().getServer().getInfo().getName());
			s = s.replaceAll("%to%", sce.getTarget().getName());
			p.sendMessage(TextComponent.fromLegacyText(ChatColor.translateAlternateColorCodes('&', s)));
		}
	}
}
