/*
 * Runs the AFK feature. On enable it builds an AfkService, registers its pending writes with the
 * database flush coordinator, and adds a listener, the /afk command and four placeholders. A
 * repeating task then marks idle players AFK and may kick them. Reload swaps in new settings and
 * restarts that task. Disable undoes each registration and flushes outstanding writes.
 */
package vrx.nexcore.module.afk;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitTask;

import vrx.nexcore.command.dynamic.DynamicCommandRegistry;
import vrx.nexcore.config.ConfigService;
import vrx.nexcore.database.DatabaseManager;
import vrx.nexcore.database.persistence.PersistenceFlushCoordinator;
import vrx.nexcore.module.NexCoreModule;
import vrx.nexcore.placeholder.PlaceholderManager;
import vrx.nexcore.service.MessageService;

public final class AfkModule extends NexCoreModule {
    private final JavaPlugin plugin; private final ConfigService configs; private final DatabaseManager database; private final MessageService messages; private final PlaceholderManager placeholders;
    /**
     * The registrations are kept so onDisable can remove each one.
     */
    private final List<DynamicCommandRegistry.RegisteredCommand> commands=new ArrayList<>(); private final List<PlaceholderManager.Registration> placeholderRegistrations=new ArrayList<>();
    /**
     * The checker task and flush registration are replaced or cleared by schedule and onDisable.
     */
    private AfkService service; private BukkitTask checkerTask; private PersistenceFlushCoordinator.Registration flushRegistration;
    public AfkModule(JavaPlugin plugin,ConfigService configs,DatabaseManager database,MessageService messages,PlaceholderManager placeholders){super(plugin,"afk","AFK");this.plugin=plugin;this.configs=configs;this.database=database;this.messages=messages;this.placeholders=placeholders;}
    /**
     * Every player already online is joined with one shared timestamp. Their state therefore
     * starts as not AFK, and that state is persisted. The afk_seconds placeholder uses whole
     * seconds, so 90500 ms shows "90".
     */
    @Override protected void onEnable(){AfkSettings settings=AfkSettings.load(configs);service=new AfkService(database,messages,placeholders,settings);flushRegistration=database.flushCoordinator().register("afk",service::flushPendingWrites);registerListener(new AfkListener(plugin,service));DynamicCommandRegistry registry=new DynamicCommandRegistry(plugin);AfkCommand executor=new AfkCommand(service,messages);commands.add(registry.register("afk",List.of(),"Toggle AFK mode.","/afk [player]",executor));placeholderRegistrations.add(placeholders.register("afk",player->service.placeholderState(player.getUniqueId())));placeholderRegistrations.add(placeholders.register("afk_duration",player->service.formattedDuration(player.getUniqueId(),System.currentTimeMillis())));placeholderRegistrations.add(placeholders.register("afk_seconds",player->String.valueOf(service.afkDurationMillis(player.getUniqueId(),System.currentTimeMillis())/1_000L)));placeholderRegistrations.add(placeholders.register("afk_prefix",player->service.isAfk(player.getUniqueId())?service.formattedPrefix():""));long now=System.currentTimeMillis();for(Player player:plugin.getServer().getOnlinePlayers())service.join(player,now);schedule(settings);} 
    /**
     * Only the settings and the timer are replaced. Tracked activity and AFK state are kept, and a
     * new check interval takes effect right away.
     */
    @Override protected void onReload(){AfkSettings settings=AfkSettings.load(configs);service.reload(settings);schedule(settings);} 
    /**
     * Copying the lists avoids iterating a list that might change while entries unregister. The
     * timer is cancelled before service shutdown so no check runs against cleared state. The final
     * flush waits up to five seconds for the shutdown writes.
     */
    @Override protected void onDisable(){for(DynamicCommandRegistry.RegisteredCommand command:List.copyOf(commands))command.unregister();commands.clear();for(PlaceholderManager.Registration registration:List.copyOf(placeholderRegistrations))registration.unregister();placeholderRegistrations.clear();if(checkerTask!=null&&!checkerTask.isCancelled())checkerTask.cancel();checkerTask=null;if(service!=null)service.shutdown(plugin.getServer().getOnlinePlayers());if(flushRegistration!=null){flushRegistration.flushAndUnregister(Duration.ofSeconds(5));flushRegistration=null;}}
    /**
     * With no service, isAfk reports false and rewardsAllowed reports true, so a disabled module
     * never blocks rewards.
     */
    public boolean isAfk(UUID uuid){return service!=null&&service.isAfk(uuid);} public boolean rewardsAllowed(UUID uuid){return service==null||service.rewardsAllowed(uuid);}
    /**
     * The interval is turned from milliseconds into ticks at 50 ms each, with a floor of 20 ticks.
     * For example, 30 s gives 600 ticks and 500 ms is raised from 10 to 20. runTaskTimer runs each
     * check on the server thread. A player marked AFK in this pass has an AFK start of now, so
     * they are kicked in the same pass only if autoKickAfter is zero.
     */
    private void schedule(AfkSettings settings){if(checkerTask!=null&&!checkerTask.isCancelled())checkerTask.cancel();long ticks=Math.max(20L,settings.checkInterval().toMillis()/50L);checkerTask=plugin.getServer().getScheduler().runTaskTimer(plugin,()->{long now=System.currentTimeMillis();for(Player player:plugin.getServer().getOnlinePlayers()){if(service.shouldAutoAfk(player,now))service.setAfk(player,true,now,AfkService.AfkChangeCause.AUTOMATIC);if(service.shouldAutoKick(player,now)){String kick=messages.getFormattedTextWithoutPrefix(player,"afk.auto-kick");player.kickPlayer(kick);}}},ticks,ticks);trackTask(checkerTask);} }
