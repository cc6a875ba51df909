/*
 * Reads the daily rewards block of the modules config into one immutable record. load reads the
 * general options with defaults, then reads each numeric key under rewards as a reward day with
 * its base and VIP parts. The days go into a TreeMap so they iterate in ascending order, and the
 * result is rejected unless the days run without gaps from 1. readItems builds each item list, and
 * maxDay derives the cycle length from the keys.
 */
package vrx.nexcore.module.dailyrewards;

import java.math.BigDecimal;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.bukkit.Material;

import vrx.nexcore.config.ConfigFile;
import vrx.nexcore.config.ConfigService;
import vrx.nexcore.config.ConfigView;

public record DailyRewardsSettings(ZoneId zoneId,boolean resetAfterMissedDay,int rows,String title,String vipPermission,
String claimSound,float soundVolume,float soundPitch,Map<Integer,DailyRewardDefinition> rewards){
    public static DailyRewardsSettings load(ConfigService configs){ConfigView v=configs.view(ConfigFile.MODULES);String p="modules.daily-rewards.";
        // ZoneId.of throws for an unknown zone ID, which makes the whole load fail.
        ZoneId zone=ZoneId.of(v.getString(p+"timezone","UTC")); boolean reset=v.getBoolean(p+"reset-after-missed-day",true); int rows=v.getInt(p+"calendar.rows",1,6);
        String title=v.getString(p+"calendar.title","&8Daily Rewards"); String vip=v.getString(p+"vip-permission","nexcore.dailyrewards.vip"); String sound=v.getString(p+"claim-sound.name","ENTITY_PLAYER_LEVELUP");
        float volume=(float)v.getDouble(p+"claim-sound.volume",0,10); float pitch=(float)v.getDouble(p+"claim-sound.pitch",0.5,2);
        Map<Integer,DailyRewardDefinition> defs=new TreeMap<>();
        // Non-numeric reward keys are skipped rather than rejected.
        for(String key:v.getSectionKeys(p+"rewards")){int day;try{day=Integer.parseInt(key);}catch(NumberFormatException e){continue;}String rp=p+"rewards."+key+".";
            // An unknown icon material falls back to CHEST, while reward items with an unknown
            // material are dropped.
            Material icon=Material.matchMaterial(v.getString(rp+"material","CHEST")); if(icon==null)icon=Material.CHEST; String name=v.getString(rp+"name","&aDay "+day); List<String> lore=v.getStringList(rp+"lore");
            // new BigDecimal throws NumberFormatException for a money value that is not a plain
            // number, failing the load.
            BigDecimal money=new BigDecimal(v.getString(rp+"money","0")); int xp=v.getInt(rp+"xp",0,Integer.MAX_VALUE); List<DailyRewardDefinition.ItemReward> items=readItems(v,rp+"items");
            List<String> commands=v.getStringList(rp+"commands"); BigDecimal vm=new BigDecimal(v.getString(rp+"vip.money","0")); int vx=v.getInt(rp+"vip.xp",0,Integer.MAX_VALUE);
            List<DailyRewardDefinition.ItemReward> vi=readItems(v,rp+"vip.items"); List<String> vc=v.getStringList(rp+"vip.commands");
            defs.put(day,new DailyRewardDefinition(day,icon,name,lore,money,xp,items,commands,new DailyRewardDefinition.VipReward(vm,vx,vi,vc)));}
        if (defs.isEmpty()) throw new IllegalStateException("Daily Rewards requires at least one configured reward day.");
        int max=defs.keySet().stream().max(Integer::compareTo).orElse(1);
        // Days 1, 2 and 4 fail here with missing day 3, because the highest key is 4.
        for(int day=1;day<=max;day++) if(!defs.containsKey(day)) throw new IllegalStateException(
                "Daily Rewards reward days must be continuous from 1 to "+max+"; missing day "+day+".");
        return new DailyRewardsSettings(zone,reset,rows,title,vip,sound,volume,pitch,Collections.unmodifiableMap(defs));}
    private static List<DailyRewardDefinition.ItemReward> readItems(ConfigView v,String path){List<DailyRewardDefinition.ItemReward> out=new ArrayList<>();
        // An item whose material does not match is skipped, so the list can be shorter than the
        // configured entries.
        for(String key:v.getSectionKeys(path)){String p=path+"."+key+".";Material m=Material.matchMaterial(v.getString(p+"material","STONE"));if(m==null)continue;int amount=v.getInt(p+"amount",1,64);String name=v.getString(p+"name","");List<String> lore=v.getStringList(p+"lore");out.add(new DailyRewardDefinition.ItemReward(m,amount,name,lore));}return List.copyOf(out);}
    /**
     * The highest configured day, for example days 1 to 7 give 7; render and claim use it as the
     * cycle length.
     */
    public int maxDay(){return rewards.keySet().stream().max(Integer::compareTo).orElse(1);}
}
