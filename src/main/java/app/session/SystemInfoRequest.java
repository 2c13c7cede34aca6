/*
 * Loads game rule data into static tables: unit types into UnitType, terrain into
 * TileType.instances, movement stats and domain labels, and numeric settings into GameConfig.
 * There are two entry paths. hasPayload parses the server response, and on success stores it in
 * storage slot 1 and deletes slot 2. loadSystemInfo parses the cached slot 1 copy, falling back to
 * the bundled system_info.bin. Both go through readSystemInfo, which hands each top-level section
 * to a reader that consumes events up to that section's end tag. Validation problems surface as
 * RuntimeException, not a false return.
 */
package app.session;

import app.render.AppInstance;
import app.asset.AssetLoader;
import app.config.GameConfig;
import app.battle.UnitStats;
import app.battle.UnitRace;
import app.battle.UnitType;
import app.command.ServerCommand;
import java.util.Enumeration;
import java.util.Hashtable;
import app.storage.SaveStorage;
import protocol.Request;
import app.level2.TileType;
import text.StringUtils;
import app.valratro.MarkupReader;

/** Requests the system info from the server, parses it and caches it in storage. */
public class SystemInfoRequest extends ServerCommand {

   public SystemInfoRequest() {
      super((byte) 23);
      sceneMode = 345;
      retryable = false;
   }

   /**
    * Scans the top-level sections in document order: units 30, terrain 96, movement costs 172 and
    * settings 141. Section 172 writes into TileType.instances, so section 96 must come before
    * it. Returns only true, and validation failures throw.
    */
   private static boolean readSystemInfo(MarkupReader xmlParser) {

      // The first event is consumed unexamined, so the loop begins with the event after it.
      xmlParser.nextEvent();

      // Each reader returns just after its own end tag, so scanning resumes at top level. Tags
      // outside the four sections are skipped.
      while (!xmlParser.isDocEnd()) {
         xmlParser.nextEvent();
         if (xmlParser.isCurrentTag((short) 30)) {
            UnitType.setUnits(readUnitTypes(xmlParser));
         } else if (xmlParser.isCurrentTag((short) 96)) {
            TileType.instances = readTerrainTypes(xmlParser);
         } else if (xmlParser.isCurrentTag((short) 172)) {
            readMovementCosts(xmlParser, TileType.instances);
         } else if (xmlParser.isCurrentTag((short) 141)) {
            readSettings(xmlParser);
         }
      }

      // Runs after every section is read, so the version comes from applySetting keys 9 or 117.
      // Without a settings section, the version is whatever GameConfig already held; a value of
      // 112, for example, throws.
      if (GameConfig.version < 113)
         throw new RuntimeException("Version required for System info must be >= 113, current version: " + GameConfig.version);

      if (!UnitType.hasAllUnits())
         throw new RuntimeException("System info does not contain all units!");

      return true;
   }

   /**
    * Uses a fresh reader for stored or bundled bytes, while hasPayload reuses the command's own
    * xmlParser.
    */
   public static boolean parseSystemInfo(byte[] data) {
      MarkupReader xml = new MarkupReader();
      xml.setData(data);
      return readSystemInfo(xml);
   }

   /**
    * Each entry tag supplies a key and a value that go to applySetting. The method returns true
    * once the section's end tag is reached.
    */
   private static boolean readSettings(MarkupReader xmlParser) {
      boolean finished = false;
      while (!finished) {

         int e = xmlParser.nextEvent();
         if (xmlParser.matchesTag(e, (short) 160)) {
            int key = xmlParser.getIntAttr((short) 3);
            int value = xmlParser.getIntAttr((short) 72);
            xmlParser.getIntAttr((short) 385);

            applySetting(key, value);

         } else if (xmlParser.isTagEnd(e, (short) 141)) {
            finished = true;
         }
      }
      return finished;
   }

   /**
    * Fills a fixed 18-slot array indexed by the numeric id attribute. Entries with an id of 18 or
    * more are built but not stored, and ids that never appear leave their slot null. A nested
    * domain tag marks that domain as available on the most recently read terrain.
    */
   private static TileType[] readTerrainTypes(MarkupReader xmlParser) {
      TileType[] instances = new TileType[18];
      boolean finished;
      TileType terrainType;
      finished = false;
      terrainType = null;
      while (!finished) {
         int e = xmlParser.nextEvent();
         if (xmlParser.matchesTag(e, (short) 162)) {
            int kind = xmlParser.getIntAttr((short) 3);
            terrainType = new TileType(kind);
            terrainType.name = xmlParser.getStringAttr((short) 113);
            terrainType.canBuild = xmlParser.hasAttr((short) 147);
            terrainType.canMove = xmlParser.hasAttr((short) 98);
            terrainType.canAttack = xmlParser.hasAttr((short) 99);
            terrainType.canCapture = xmlParser.hasAttr((short) 370);

            terrainType.tileCost = (short) xmlParser.getIntAttr((short) 145);

            // Byte.parseByte throws NumberFormatException for text that is not a number in
            // -128..127, and that aborts the whole parse.
            byte id = Byte.parseByte(xmlParser.getStringAttr((short) 3));
            if (id < 18) {
               terrainType.typeId = id;
               instances[id] = terrainType;
            }
         } else if (xmlParser.isTagEnd(e, (short) 96)) {
            finished = true;
         } else if(xmlParser.matchesTag(e, (short) 125)) {
            terrainType.setAvailable(UnitType.Domain.fromIndex(xmlParser.getIntAttr((short) 176)));
         }
      }
      return instances;
   }

   /**
    * Works in two phases. It first gathers entries into per-domain hashtables keyed by the raw
    * attribute strings. It then writes each stats object to
    * data[terrainKey].statsByKind[domainKey]. For example, domain "2" with entry "5" lands in
    * TileType.instances[5].statsByKind[2], so the terrain section must be read first.
    */
   private static void readMovementCosts(MarkupReader xmlParser, TileType[] data) {

      // domain key to (terrain key to movement cost)
      Hashtable domains = new Hashtable();
      Hashtable labels = new Hashtable();

      // Latest domain header seen; each following entry is filed under it.
      String domainKey = null;

      boolean finished = false;

      while (!finished) {
         int e = xmlParser.nextEvent();
         if (xmlParser.matchesTag(e, (short) 125)) {
            domainKey = xmlParser.getStringAttr((short) 3);
            labels.put(domainKey, xmlParser.getStringAttr((short) 88));
            // A repeated domain key replaces its earlier table, so only the last block with that
            // key contributes entries.
            domains.put(domainKey, new Hashtable());

         } else if (xmlParser.matchesTag(e, (short) 162)) {

            String unitKey = xmlParser.getStringAttr((short) 3);
            UnitStats model = new UnitStats();
            model.moveCost = (short) xmlParser.getIntAttr((short) 108);
            model.attackBonus = (short) xmlParser.getIntAttr((short) 75);
            model.defenseBonus = (short) xmlParser.getIntAttr((short) 104);
            model.visionBonus = (byte)  xmlParser.getIntAttr((short) 146);
            ((Hashtable) domains.get(domainKey)).put(unitKey, model);

         } else if (xmlParser.isTagEnd(e, (short) 172)) {
            finished = true;
         }
      }

      Enumeration domainKeys = domains.keys();

      while (domainKeys.hasMoreElements()) {
         String domainKeyStr = (String) domainKeys.nextElement();
         Hashtable settings = (Hashtable) domains.get(domainKeyStr);

         // parseIntOrDefault is given 0 as its fallback for keys that are not numbers.
         int domainIndex = StringUtils.parseIntOrDefault(domainKeyStr, 0);

         Enumeration unitKeys = settings.keys();
         while (unitKeys.hasMoreElements()) {

            String unitKeyStr = (String) unitKeys.nextElement();

            UnitStats movementCost = (UnitStats) settings.get(unitKeyStr);

            // Within one domain, a duplicated terrain key has already been overwritten in the
            // hashtable, so only its last entry is applied.
            data[StringUtils.parseIntOrDefault(unitKeyStr, 0)].statsByKind[domainIndex] = movementCost;

         }
      }

      Enumeration labelKeys = labels.keys();
      while (labelKeys.hasMoreElements()) {
         String labelKey = (String) labelKeys.nextElement();
         UnitType.Domain domain = UnitType.Domain.fromIndex(StringUtils.parseIntOrDefault(labelKey, 0));
         // The label is set on the shared Domain constant, so it is visible everywhere the domain
         // is used.
         domain.label = (String) labels.get(labelKey);

      }

   }

   /**
    * Fills a 33-slot array indexed by each unit's kind attribute, which also selects
    * UnitKind.values()[kind], so the index follows the enum order. A unit tag creates a fresh
    * UnitType. A following per-kind block fills damageTable and armorTable of the unit read last.
    */
   private static UnitType[] readUnitTypes(MarkupReader xmlParser) {
      UnitType[] data = new UnitType[33];

      boolean finished = false;

      UnitType model = null;

      while (!finished) {
         int e = xmlParser.nextEvent();
         if (xmlParser.matchesTag(e, (short) 31)) {
            // read attributes into model
            int kind = xmlParser.getIntAttr((short) 111);
            model = new UnitType();
            // A repeated kind replaces the earlier unit in that slot.
            data[kind] = model;
            model.kind = UnitType.UnitKind.values()[kind];
            model.id = Short.parseShort(xmlParser.getStringAttr((short) 3));
            model.name = xmlParser.getStringAttr((short) 113);
            model.domain = UnitType.Domain.fromIndex(xmlParser.getIntAttr((short) 131));
            model.race = UnitRace.fromCode(xmlParser.getIntAttr((short) 179));
            model.setBuildCost((short) xmlParser.getIntAttr((short) 95));
            model.setBuildTime((short) xmlParser.getIntAttr((short) 114));
            model.setUpkeep((short) xmlParser.getIntAttr((short) 139));
            model.setAttack((short) xmlParser.getIntAttr((short) 77));
            model.setDefense((short) xmlParser.getIntAttr((short) 367));
            model.setRange((short) xmlParser.getIntAttr((short) 372));
            model.setMovement((short) xmlParser.getIntAttr((short) 374));
            model.setVision((short) xmlParser.getIntAttr((short) 375));
            model.setHealth((short) xmlParser.getIntAttr((short) 118));
            model.setArmor((short) xmlParser.getIntAttr((short) 84));
            model.setAmmo((short) xmlParser.getIntAttr((short) 181));
            model.setFuel((short) xmlParser.getIntAttr((short) 136));
            model.setSpeed((short) xmlParser.getIntAttr((short) 368));
            model.setDamage((short) xmlParser.getIntAttr((short) 369));
            model.setTransportable(xmlParser.getIntAttr((short) 78) == 1);
            model.setMinRange((short) xmlParser.getIntAttr((short) 102));
            model.setMaxRange((short) xmlParser.getIntAttr((short) 371));
            model.setCapturable(xmlParser.hasAttr((short) 373));
            model.setCaptureRate((short) xmlParser.getIntAttr((short) 119));
            model.setBonus((short) xmlParser.getIntAttr((short) 168));
            // The (short)(byte) casts narrow to a byte first, so an attribute of 200 becomes -56.
            model.setCarryCount((short) (byte) xmlParser.getIntAttr((short) 155));
            model.setRepairable(xmlParser.getIntAttr((short) 105) == 1);
            model.setSecondaryRace(UnitRace.fromCode(xmlParser.getIntAttr((short) 183)));
            model.setTransportCapacity((short) (byte) xmlParser.getIntAttr((short) 92));
            model.setLoadCapacity((short) (byte) xmlParser.getIntAttr((short) 192));
            model.setStealth(xmlParser.getIntAttr((short) 133) == 1);
            model.setFuelUse((short) (byte) xmlParser.getIntAttr((short) 163));
            model.setAmmoUse((short) (byte) xmlParser.getIntAttr((short) 128));
            model.setSupply((short) (byte) xmlParser.getIntAttr((short) 167));
            model.setRepairRate((short) (byte) xmlParser.getIntAttr((short) 166));
            model.setStartingFuel((short) (byte) xmlParser.getIntAttr((short) 83));
            // -1 is the value used when the attribute is absent.
            model.setMaxFuel((short) xmlParser.getIntAttrOr((short) 91, -1));
            
            model.setCanCapture(xmlParser.getIntAttr((short) 112) == 1);
            model.setCanAttack(xmlParser.getIntAttr((short) 103) == 1);
            model.setCanMove(xmlParser.getIntAttr((short) 107) == 1);

            model.setSightRange((short) xmlParser.getIntAttr((short) 145));
            
            // units with weapons must not be amphibian or air units
            if(model.getWeaponCount() > 0 && (model.domain == UnitType.Domain.AMPHIBIAN || model.domain == UnitType.Domain.AIR)){
               throw new RuntimeException("Incompatible configuration for unit:" + model.id);
            }

         } else if (xmlParser.matchesTag(e, (short) 169)) {
            // read per-kind tables into model
            boolean banchFinished = false;
            // Reads rows until this block's end tag. Each row's kind attribute selects the table
            // index to write.
            while (!banchFinished) {
               int be = xmlParser.nextEvent();
               if (xmlParser.matchesTag(be, (short) 106)) {
                  int kind = xmlParser.getIntAttr((short) 87);
                  model.damageTable[kind] = (short) xmlParser.getIntAttr((short) 126);
                  model.armorTable[kind] = (short) xmlParser.getIntAttr((short) 361);
               } else if (xmlParser.isTagEnd(be, (short) 169)) {
                  banchFinished = true;
               }
            }
            
         } else if (xmlParser.isTagEnd(e, (short) 30)) {
            finished = true;
         }
      }
      return data;
   }

   /**
    * Maps a numeric key onto a GameConfig field and ignores unknown keys. Keys 9 and 117 both set
    * version, so the later one wins. Flags differ: teamsEnabled needs exactly 1, while
    * allowCapture accepts any value of 1 or more, so a value of 2 gives false and true
    * respectively. Byte casts wrap, so a mapWidth of 300 becomes 44.
    */
   private static void applySetting(int key, int value) {
      //@formatter:off
      switch (key) {
         case 9   : GameConfig.version = value;break;
         case 1   : GameConfig.mapWidth = (byte) value; break;
         case 2   : GameConfig.mapHeight = (byte) value; break;
         case 3   : GameConfig.startGold = (byte) value; break;
         case 4   : GameConfig.teamsEnabled = value == 1; break;
         case 5   : GameConfig.playerCount = (byte) value; break;
         case 6   : GameConfig.fogLevel = (byte) value; break;
         case 95  : GameConfig.allowNeutral = value == 1; break;
         case 96  : GameConfig.allowCapture = value >= 1; break;
         case 97  : GameConfig.allowRepair = value >= 1; break;
         case 37  : GameConfig.startingUnits = (short) value; break;
         case 38  : GameConfig.incomePerTurn = (short) value; break;
         case 94  : GameConfig.gameMode = value; break;
         case 39  : GameConfig.fogOfWar = value == 1; break;
         case 16  : GameConfig.tileSize = (byte) value; break;
         case 27  : GameConfig.turnLimit = value; break;
         case 28  : GameConfig.turnTimeout = value; break;
         case 31  : GameConfig.unitLimit = (short) value; break;
         case 106 : GameConfig.shipLimit = value; break;
         case 107 : GameConfig.cityLimit = value; break;
         case 110 : GameConfig.roadCost = value; break;
         case 111 : GameConfig.mineCost = value; break;
         case 33  : GameConfig.buildLimit = (short) value; break;
         case 112 : GameConfig.turnDelay = value; break;
         case 67  : GameConfig.weather = (byte) value; break;
         case 93  : GameConfig.allowAlliance = value == 1; break;
         case 105 : GameConfig.fastMode = value == 1; break;
         case 116 : GameConfig.allowSurrender = value == 1; break;
         case 29  : GameConfig.dayLength = (byte) value; break;
         case 115 : GameConfig.setSeed(value); break;
         case 113 : GameConfig.minPlayers = value; break;
         case 120 : GameConfig.maxPlayers = value; break;
         case 117 : GameConfig.version = value; break;
         default:
      }
      //@formatter:on
   }

   @Override
protected Request buildRequestPayload() {
      // Carries only the command type; no root node is added.
      Request request = buildRequest(commandType);
      return request;
   }

   /**
    * Tries the stored copy in slot 1 first and returns as soon as it parses. If parsing throws,
    * the trace is printed and slot 1 is deleted before falling back to the bundled asset. A
    * successful asset parse is written back to slot 1. An exception from the asset parse is not
    * caught here.
    */
   public void loadSystemInfo() {
      boolean hasLoaded = false;
      
      try {
         byte[] data = AppInstance.get().getStorage().read(1);
         if(data != null) {
            hasLoaded = SystemInfoRequest.parseSystemInfo(data);
            if(hasLoaded){
               return;
            }
         }
      } catch (Exception e) {
         e.printStackTrace();
         AppInstance.get().getStorage().delete(1);
      }
      
      byte[] data = AssetLoader.readBytes("system_info.bin");
      hasLoaded = SystemInfoRequest.parseSystemInfo(data);
      if(hasLoaded)
         AppInstance.get().getStorage().write(1, data);
      else
         canvas.exitApp();
   }
   
   @Override
public void handleFailure() {
      // Sends the user back to the login scene before the base failure handling runs.
      canvas.goToLoginScene();
      super.handleFailure();
   }

   @Override
public boolean hasPayload() {
      byte[] content = responseBody;
      xmlParser.setData(content);
      // A successful parse has already replaced the static tables before the raw bytes are cached,
      // and the cache is what loadSystemInfo reads on the next call.
      boolean loadResult = readSystemInfo(xmlParser);

      if (loadResult) {
         SaveStorage storage = AppInstance.get().getStorage();
         storage.write(1, content);
         storage.delete(2);
      }

      return loadResult;
   }

}
