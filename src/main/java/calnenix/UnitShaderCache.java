/*
 * Builds and caches the sprites and the per-race, per-palette recolouring shaders used to draw
 * units, and in ogres mode also the terrain and road overlay players. loadRace registers a race's
 * GobSet and binds lut to its image. compileShader then fills a GLSL template with the set's start
 * rows, a LUT row offset and three snippets taken from colorConfigs, and caches the result in
 * compiledShaders. applyShader puts the chosen shader on the set's shared Animation, so the set
 * draws with whichever palette was applied last. initialize fills the sprite maps, and
 * setDetailLevel later pushes a level to those players.
 */
package calnenix;

import anim.AnimPlayer;
import anim.Animation;
import anim.Gob;
import anim.GobSet;

import java.util.ArrayList;
import java.util.List;

import app.asset.AssetCache;
import app.battle.UnitRace;
import app.battle.UnitType;
import app.animation.AnimBatch;
import app.animation.BaseRenderer;
import app.animation.OverlayCache;
import app.animation.OverlayCache.SheetType;
import app.animation.ScaledSprite;
import app.animation.ShaderType;
import app.animation.SpineAnimPlayer;
import app.config.GameConfig;
import app.layout.ChatEntry;
import app.maps.ColorScheme;
import app.render.GameApplication;
import app.render.TextureImage;
import app.ui3.UiFactory;
import app.util2.CharMap;
import app.util2.LongHashMap;
import ui.widget.UniformShader;

public class UnitShaderCache {
   // Colour configs per race row and palette; a null entry falls back to the first row.
   public static final ColorConfig[][] colorConfigs = {{new ColorConfig(0, 0, "", "tsf = rgba.rgb;", ""),
         new ColorConfig(1, 1, "", "tsf = mix(tsf.rgb, rgba.rgb, filter1);", ""),
         new ColorConfig(2, 2, "", "tsf = mix(tsf.rgb, rgba.rgb, filter1);", ""),
         new ColorConfig(3, 3, "", "tsf = mix(tsf.rgb, rgba.rgb, filter1);", ""),
         new ColorConfig(4, 4, "", "tsf = mix(tsf.rgb, rgba.rgb, filter1);", ""),
         new ColorConfig(5, 5, "", "tsf = mix(tsf.rgb, rgba.rgb, filter1);", ""),
         new ColorConfig(6, 6, "", "tsf = mix(tsf.rgb, rgba.rgb, filter1);", ""),
         new ColorConfig(7, 7, "", "tsf = mix(tsf.rgb, rgba.rgb, filter1);", ""),
         new ColorConfig(1, 8, "", "tsf = mix(tsf.bgr, rgba.rgb, filter1);",
               "tsf = mix(rgba.grr * rgba.grr * 0.95, tsf, filter2);"),
         new ColorConfig(1, 9, "tsf = vec3(tsf.r, tsf.r, min(rgba.b, tsf.g * 1.1));", "tsf = mix(tsf, rgba.rgb, filter1);",
               "tsf = mix(rgba.rrg * 0.9, tsf, filter2);"),
         new ColorConfig(5, 10, "tsf = tsf.rgr;", "tsf = mix(tsf, rgba.rgb, filter1);", "tsf = mix(rgba.rgr, tsf, filter2);"),
         new ColorConfig(0, 11, "", "tsf = mix(tsf.bgr, rgba.rgb, filter1);", ""),
         new ColorConfig(4, 12, "", "tsf = mix(tsf.brr, rgba.rgb, filter1);",
               "tsf = mix(rgba.grr * rgba.grr * rgba.grr, tsf * tsf, filter2);"),
         new ColorConfig(5, 13, "tsf = vec3(tsf.r, tsf.r, min(rgba.b, tsf.g * 1.1));", "tsf = mix(tsf, rgba.rgb, filter1);",
               "tsf = mix(rgba.rrg * 0.9, tsf, filter2);"),
         new ColorConfig(0, 14, "", "tsf = mix(tsf.brg, rgba.rgb, filter1);",
               "tsf = mix(rgba.brg * rgba.brg * rgba.brg, tsf, filter2);"),
         new ColorConfig(7, 15, "", "tsf = mix(tsf.ggr, rgba.rgb, filter1);",
               "tsf = mix(tsf.rrg * rgba.rrg * 0.9, tsf, filter2);")},
         {null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, null},
         {new ColorConfig(0, 0, "", "tsf = mix(tsf.rgb, rgba.rgb, filter1);",
               "tsf = mix(rgba.rrb * vec3(1.3, 1.1, 1.1) + 0.1, tsf, filter2);"),
         new ColorConfig(1, 1, "", "tsf = mix(tsf.rgb, rgba.rgb, filter1);",
               "tsf = mix(rgba.rrb * vec3(1.3, 1.1, 1.1) + 0.1, tsf, filter2);"),
         new ColorConfig(2, 2, "", "tsf = mix(tsf.rgb, rgba.rgb, filter1);",
               "tsf = mix(rgba.rrb * vec3(1.3, 1.1, 1.1) + 0.1, tsf, filter2);"),
         new ColorConfig(3, 3, "", "tsf = mix(tsf.rgb, rgba.rgb, filter1);",
               "tsf = mix(rgba.rrr * vec3(1.4, 0.44, 0.11), tsf, filter2);"),
         new ColorConfig(4, 4, "", "tsf = mix(tsf.rgb, rgba.rgb, filter1);",
               "tsf = mix(rgba.rrb * vec3(1.3, 1.1, 1.1) + 0.1, tsf, filter2);"),
         new ColorConfig(5, 5, "", "tsf = mix(tsf.rgb, rgba.rgb, filter1);",
               "tsf = mix(rgba.rrb * vec3(1.3, 1.1, 1.1) + 0.1, tsf, filter2);"),
         new ColorConfig(6, 6, "", "tsf = mix(tsf.rgb, rgba.rgb, filter1);",
               "tsf = mix(rgba.rrb * vec3(1.3, 1.1, 1.1) + 0.1, tsf, filter2);"),
         new ColorConfig(7, 7, "", "tsf = mix(tsf.rgb, rgba.rgb, filter1);",
               "tsf = mix(rgba.rrb * vec3(1.3, 1.1, 1.1) + 0.1, tsf, filter2);"),
         new ColorConfig(1, 8, "", "tsf = mix(tsf.ggr, rgba.rgb, filter1);",
               "tsf = mix(rgba.rrb * vec3(1.3, 1.1, 1.1) + 0.1, tsf, filter2);"),
         new ColorConfig(1, 9, "", "tsf = mix(tsf.rgg, rgba.rgb, filter1);",
               "tsf = mix(rgba.rrb * vec3(1.3, 1.1, 1.1) + 0.1, tsf, filter2);"),
         new ColorConfig(3, 10, "tsf = tsf.rgg;", "tsf = mix(tsf, rgba.rgb, filter1);",
               "tsf = mix(rgba.rrr * vec3(1.4, 0.44, 0.11), tsf, filter2);"),
         new ColorConfig(3, 11, "tsf = tsf.rrb;", "tsf = mix(tsf, rgba.rgb, filter1);",
               "tsf = mix(rgba.rrb * vec3(1.3, 1.1, 1.1) + 0.1, tsf, filter2);"),
         new ColorConfig(4, 12, "", "tsf = mix(tsf.brr, rgba.rgb, filter1);",
               "tsf = mix(rgba.rrr * vec3(1.4, 0.3, 0.1), tsf * tsf * 1.2, filter2);"),
         new ColorConfig(5, 13, "tsf = tsf.rrg;", "tsf = mix(tsf, rgba.rgb, filter1);",
               "tsf = mix(rgba.rrb * vec3(1.3, 1.1, 1.1) + 0.1, tsf, filter2);"),
         new ColorConfig(6, 14, "", "tsf = mix(tsf.grb, rgba.rgb, filter1);",
               "tsf = mix(rgba.rrb * vec3(1.3, 1.1, 1.1) + 0.1, tsf, filter2);"),
         new ColorConfig(7, 15, "", "tsf = mix(tsf.ggr, rgba.rgb, filter1);",
               "tsf = mix(rgba.rrb * vec3(1.3, 1.1, 1.1) + 0.1, tsf, filter2);")}};

   private final CalneNixCanvas canvas;
   private final UiFactory game;
   /**
    * Rows are split into one group per playable race, with eight LUTs per group. It must be
    * assigned before loadRace or any shader compile, because both read it.
    */
   public TextureImage lut;

   /**
    * Indexed as [race ordinal][palette]. compileShader fills entries lazily, and nothing here ever
    * clears them.
    */
   private final UniformShader[][] compiledShaders;
   /**
    * Indexed by race ordinal and filled by loadRace. A slot stays null until that race is loaded.
    */
   public final GobSet[] raceUnits = new GobSet[4];
   public final Animation[] raceShaders = new Animation[4];

   public final AnimBatch batch = new AnimBatch();
   /** Bases and harbour flags of the plain board, in each owner's colour. */
   public final BaseRenderer baseRenderer = new BaseRenderer();
   /**
    * Keyed by terrain id 1 to 17, and replaced on every loadRoadSprites call.
    */
   public final CharMap<SpineAnimPlayer> miniSprites = new CharMap<>(256);
   /**
    * mainSprites and iconSprites are keyed by unit type id, tileSprites and outlineSprites by race
    * index, and paletteSprites by makeKey(unit id, palette).
    */
   public final CharMap<AnimPlayer> mainSprites = new CharMap<>(256);
   public final CharMap<AnimPlayer> iconSprites = new CharMap<>(256);
   public final CharMap<AnimPlayer> tileSprites = new CharMap<>(256);
   public final CharMap<AnimPlayer> outlineSprites = new CharMap<>(256);
   public final LongHashMap<AnimPlayer> paletteSprites = new LongHashMap<>(600);
   /**
    * Keyed by terrain id and filled only once, with the skeleton scaled to 0.45.
    */
   public final CharMap<SpineAnimPlayer> sprites = new CharMap<>(256);
   public SpineAnimPlayer roadLandMiddle;
   public SpineAnimPlayer roadWaterMiddle;
   public SpineAnimPlayer roadLandSide;
   public SpineAnimPlayer roadWaterSide;

   /**
    * The shader table has four race rows, matching raceUnits, and one column per ColorScheme
    * value.
    */
   public UnitShaderCache(UiFactory factory) {
      this.game = factory;
      this.canvas = factory.canvas;
      this.compiledShaders = new UniformShader[4][ColorScheme.values().length];
   }

   /**
    * Fills the shader template for one race and palette, caches the compiled result under the race
    * ordinal, and throws if compilation fails.
    */
   private UniformShader compileShader(GobSet gobSet, UnitRace race, int paletteIndex) {
      int unitTypeIndex = race.ordinal();
      UniformShader[] shadersForRace = this.compiledShaders[unitTypeIndex];

      ColorConfig colorConfig = getColorConfig(race, paletteIndex);
      ShaderType shaderType = colorConfig.type;
      String shader = shaderType.getSource();
      String cacheKey = shaderType.getCacheKey();
      Gob[] gobs = gobSet.getGobs();

      // Finds the first LUT row for this race and palette. For instance, with a 240-row lut and
      // three playable races, each group is 24 rows and each LUT 10 rows. Race ordinal 2 with
      // lutIndex 5 then starts at (5 + 1*8) * 10 = 130.
      int LUT_HEIGHT = this.lut.getHeight();
      int NUM_LUTS = 8;
      int LUT_GROUP_HEIGHT = UnitRace.PLAYABLE.length * NUM_LUTS;
      int LINES_PER_LUT = LUT_HEIGHT / LUT_GROUP_HEIGHT;
      int lutStart = (colorConfig.lutIndex + (race.ordinal() - 1) * NUM_LUTS) * LINES_PER_LUT;

      // Turns the pixel top of the sizeA and sizeB gobs into texture v coordinates. For example,
      // clipY 512 in a 1024-high image gives 0.5.
      int imageHeight = gobSet.image.getHeight();
      Gob gob0 = gobs[race.sizeA];
      Gob gob1 = gobs[race.sizeB];
      float clipY0 = gob0.clipY;
      float clipY1 = gob1.clipY;
      float v_start = clipY0 / imageHeight;
      float v_start1 = clipY1 / imageHeight;
      List<ChatEntry> replacements = new ArrayList<>();

      // Each ChatEntry pairs a literal placeholder line in the template with the line that carries
      // the real value.
      String filter1Placeholder = "filter1_start_v = 1.0;";
      String filter1Value = "filter1_start_v = " + v_start + ";";
      replacements.add(new ChatEntry(filter1Placeholder, filter1Value));

      String filter2Placeholder = "filter2_start_v = 1.0;";
      String filter2Value = "filter2_start_v = " + v_start1 + ";";
      replacements.add(new ChatEntry(filter2Placeholder, filter2Value));

      // Only LUT shaders get a row offset, because NO_LUT configs have no lut rows to address.
      if (shaderType == ShaderType.LUT) {
         String lutPlaceholder = "lut_start_line = 1.0;";
         String lutValue = "lut_start_line = " + lutStart + ".0;";
         replacements.add(new ChatEntry(lutPlaceholder, lutValue));
      }

      String injection0Marker = "// codeInjection0";
      String injection0Code = colorConfig.injection0;
      replacements.add(new ChatEntry(injection0Marker, injection0Code));

      String injection1Marker = "// codeInjection1";
      String injection1Code = colorConfig.injection1;
      replacements.add(new ChatEntry(injection1Marker, injection1Code));

      String injection2Marker = "// codeInjection2";
      String injection2Code = colorConfig.injection2;
      replacements.add(new ChatEntry(injection2Marker, injection2Code));

      // Used only to identify the shader in the failure message.
      String name = "lut_race" + race.ordinal() + "_pal" + paletteIndex + ".glsl";
      String source = UniformShader.applyReplacements(shader, replacements);
      GameApplication.isEmulator();
      UniformShader result = UniformShader.fromSource(shaderType.name(), cacheKey, source, shaderType.options);
      // LUT shaders record the image tag as their flag name.
      if (colorConfig.type == ShaderType.LUT) {
         result.hasFlag = true;
         result.flagName = gobSet.image.tag;
      }

      // The shader is stored in the cache before the compile check. On failure, the exception
      // carries the name, the compiler log and the full substituted source.
      shadersForRace[paletteIndex] = result;
      if (!result.isCompiled()) {
         throw new RuntimeException("name:" + name + ", " + result.getLog() + "\n" + source);
      } else {
         return result;
      }
   }

   /**
    * Reaches the shared instance through the factory's canvas.
    */
   public static UnitShaderCache getInstance() {
      return UiFactory.getInstance2().canvas.unitResources;
   }

   /**
    * The race ordinal must be 1 to 3. Ordinal 0 would index row -1, and ordinal 4 or higher is
    * past the table. Row 1 holds only nulls, so ordinal 2 always uses row 0's configs.
    */
   private static ColorConfig getColorConfig(UnitRace race, int paletteIndex) {
      int unitTypeIndex = race.ordinal();
      ColorConfig result = colorConfigs[unitTypeIndex - 1][paletteIndex];
      return result == null ? colorConfigs[0][paletteIndex] : result;
   }

   /**
    * Puts the unit type id in the high 32 bits and the palette in the low bits. For example,
    * makeKey(5, 2) = 5 * 2^32 + 2 = 21474836482.
    */
   public static long makeKey(int unitTypeIndex, int paletteIndex) {
      return ((long)unitTypeIndex << 32) + (long)paletteIndex;
   }

   /**
    * Spine players are shrunk through their skeleton and keep sprite scale 1. Other players are
    * scaled to half size, centred, and given the palette shader of the GobSet that owns them.
    */
   private ScaledSprite createUnitSprite(UnitType unitType, int paletteIndex) {
      ScaledSprite result = this.game.createIconAt(unitType, paletteIndex);
      if (result instanceof SpineAnimPlayer) {
         SpineAnimPlayer spineSprite = (SpineAnimPlayer)result;
         spineSprite.getSkeleton().setScale(0.45F, 0.45F);
         result.setScale(1.0F);
      } else {
         result.setScale(0.5F);
         result.centered = true;
         result.skin = this.applyShader(result.getOwner(), unitType.race, paletteIndex);
      }

      return result;
   }

   /**
    * For each unit type, this creates or resets its main sprite and creates its icon once, in the
    * race's own slot. It then builds one sprite per palette for every type whose race matches some
    * race's representative unit.
    */
   private void loadUnitSprites() {
      for(int i = 0; i < UnitType.getAll().length; ++i) {
         UnitType unitType = UnitType.getAll()[i];
         AnimPlayer sprite = this.mainSprites.get(unitType.id);
         if (sprite == null) {
            this.mainSprites.put(unitType.id, this.game.createIcon(unitType));
         } else {
            sprite.reset();
         }

         if (this.iconSprites.get(unitType.id) == null) {
            this.iconSprites.put(unitType.id, this.createUnitSprite(unitType, unitType.race.slot()));
         }

         UnitRace[] races = UnitRace.values();
         int raceCount = races.length;

         for(int raceIndex = 0; raceIndex < raceCount; ++raceIndex) {
            UnitRace race = races[raceIndex];
            // Invalid is skipped. The break means at most one matching race per unit type produces
            // palette sprites.
            if (!race.equals(UnitRace.Invalid) && unitType.race == this.getUnitType(race.ordinal()).race) {
               for(int paletteSlot = 0; paletteSlot < ColorScheme.values().length; ++paletteSlot) {
                  UnitType unitType2 = UnitType.getAll()[i];
                  ScaledSprite paletteSprite = this.createUnitSprite(unitType, paletteSlot);
                  this.paletteSprites.put(makeKey(unitType2.id, paletteSlot), paletteSprite);
                  // At the race's own slot, the palette sprite is also the race's tile sprite. A
                  // second, non-animated copy with the outline shader becomes its outline. Each
                  // later unit type of that race puts again under the same race index.
                  if (paletteSlot == unitType.race.slot()) {
                     this.tileSprites.put(unitType.race.index(), paletteSprite);
                     ScaledSprite outlineSprite = this.createUnitSprite(unitType, paletteSlot);
                     outlineSprite.animated = false;
                     outlineSprite.skin = this.canvas.getCachedShader(ShaderType.OUTLINE);
                     this.outlineSprites.put(unitType.race.index(), outlineSprite);
                  }
               }
               break;
            }
         }
      }

   }

   /**
    * Terrain ids 1 to 17 are mapped through OverlayCache to their sheets. The mini player is
    * rebuilt on every call, while the scaled one is made only once.
    */
   private void loadRoadSprites() {
      for(int terrainId = 1; terrainId <= 17; ++terrainId) {
         OverlayCache.SheetType terrainType = OverlayCache.terrainByOffset(terrainId);
         SpineAnimPlayer sprite = new SpineAnimPlayer();
         sprite.setAnimation(OverlayCache.loadSheet(terrainType), OverlayCache.getCacheForType(terrainType), -1);
         this.miniSprites.put(terrainId, sprite);
         if (this.sprites.get(terrainId) == null) {
            SpineAnimPlayer sprite2 = new SpineAnimPlayer();
            sprite2.setAnimation(OverlayCache.loadSheet(terrainType), OverlayCache.getCacheForType(terrainType), -1);
            sprite2.getSkeleton().setScale(0.45F, 0.45F);
            this.sprites.put(terrainId, sprite2);
         }
      }

      // The four road players use the default shader, and each passes its own negative value as
      // setAnimation's last argument.
      this.roadLandMiddle = new SpineAnimPlayer();
      this.roadLandMiddle.skin = UiFactory.getCanvas().getCachedShader(ShaderType.DEFAULT);
      this.roadLandMiddle.setAnimation(OverlayCache.loadSheet(SheetType.ROAD_LAND_MIDDLE), OverlayCache.getCacheForType(SheetType.ROAD_LAND_MIDDLE), -10);
      this.roadLandSide = new SpineAnimPlayer();
      this.roadLandSide.skin = UiFactory.getCanvas().getCachedShader(ShaderType.DEFAULT);
      this.roadLandSide.setAnimation(OverlayCache.loadSheet(SheetType.ROAD_LAND_SIDE), OverlayCache.getCacheForType(SheetType.ROAD_LAND_SIDE), -11);
      this.roadWaterMiddle = new SpineAnimPlayer();
      this.roadWaterMiddle.skin = UiFactory.getCanvas().getCachedShader(ShaderType.DEFAULT);
      this.roadWaterMiddle.setAnimation(OverlayCache.loadSheet(SheetType.ROAD_WATER_MIDDLE), OverlayCache.getCacheForType(SheetType.ROAD_WATER_MIDDLE), -12);
      this.roadWaterSide = new SpineAnimPlayer();
      this.roadWaterSide.skin = UiFactory.getCanvas().getCachedShader(ShaderType.DEFAULT);
      this.roadWaterSide.setAnimation(OverlayCache.loadSheet(SheetType.ROAD_WATER_SIDE), OverlayCache.getCacheForType(SheetType.ROAD_WATER_SIDE), -13);
   }

   /**
    * Looks up the palette sprite of the race's representative unit type, as chosen by getUnitType.
    */
   public AnimPlayer getMainSprite(int unitTypeIndex, int paletteIndex) {
      UnitType unitType = this.getUnitType(unitTypeIndex);
      return this.paletteSprites.get(makeKey(unitType.id, paletteIndex));
   }

   public Animation getRaceShader(UnitRace unitTypeIndex) {
      return this.raceShaders[unitTypeIndex.ordinal()];
   }

   /**
    * Applies the palette shader to the race's shared set before returning its Animation, so every
    * user of that set switches palette.
    */
   public Animation getPaletteShader(UnitRace race, int paletteIndex) {
      GobSet set = this.getUnitsForPalette(race, paletteIndex);
      return set.getAnimSet();
   }

   public GobSet getRaceUnits(UnitRace race) {
      return this.raceUnits[race.ordinal()];
   }

   /**
    * Changes the shared set's shader as a side effect. The returned set is the same object that
    * getRaceUnits returns.
    */
   public GobSet getUnitsForPalette(UnitRace race, int paletteIndex) {
      GobSet gobSet = this.getRaceUnits(race);
      this.applyShader(gobSet, race, paletteIndex);
      return gobSet;
   }

   public UniformShader getCompiledShader(GobSet gobSet, UnitRace race, int paletteIndex) {
      // Looks up by gobSet.index while compileShader stores by race.ordinal(), so the cache only
      // hits when the set came from loadRace for the same race.
      UniformShader[] shadersForRace = this.compiledShaders[gobSet.index];
      UniformShader shader = shadersForRace[paletteIndex];
      // On a miss, this compiles the shader and stores it under the race ordinal.
      return shader == null ? this.compileShader(gobSet, race, paletteIndex) : shader;
   }

   /**
    * Index 3 maps to PINZER in ogres mode and UNDERLING otherwise. Index 2 maps to SPEEDER or
    * ECLIPSE. Every other index maps to MARINE.
    */
   public UnitType getUnitType(int unitTypeIndex) {
      if (unitTypeIndex != 3) {
         return unitTypeIndex == 2 ? GameConfig.ogresMode ? UnitType.getAll()[UnitType.UnitKind.SPEEDER.ordinal()] : UnitType.getAll()[UnitType.UnitKind.ECLIPSE.ordinal()] : UnitType.getAll()[UnitType.UnitKind.MARINE.ordinal()];
      } else {
         return GameConfig.ogresMode ? UnitType.getAll()[UnitType.UnitKind.PINZER.ordinal()] : UnitType.getAll()[UnitType.UnitKind.UNDERLING.ordinal()];
      }
   }

   public void initialize() {
      // Unit sprites compile palette shaders through lut and gobSet.index, so lut
      // and loadRace must be in place before this runs outside ogres mode.
      this.loadUnitSprites();
      this.batch.init();
      // Road and terrain players are built only in ogres mode.
      if (GameConfig.ogresMode) {
         this.loadRoadSprites();
      }

   }

   /**
    * Loads the race's model from the asset cache and records it under the race ordinal.
    */
   public void loadRace(UnitRace race) {
      GobSet gobSet = AssetCache.getCachedModel(race.rscFile());
      // lut must already be set, because the image keeps this reference.
      gobSet.image.setSecondary("lut_texture", this.lut);
      this.raceUnits[race.ordinal()] = gobSet;
      this.raceShaders[race.ordinal()] = gobSet.getAnimSet();
      // This index is the row getCompiledShader reads, so it must equal the ordinal for cache hits
      // to match compileShader's stores.
      gobSet.index = race.ordinal();
   }

   /**
    * In ogres mode this returns the default shader and leaves the set untouched. Otherwise it
    * fetches or compiles the palette shader and assigns it to the set's Animation.
    */
   public UniformShader applyShader(GobSet gobSet, UnitRace race, int paletteIndex) {
      UniformShader result = this.canvas.getCachedShader(ShaderType.DEFAULT);
      if (!GameConfig.ogresMode) {
         result = this.getCompiledShader(gobSet, race, paletteIndex);
         gobSet.getAnimSet().shader = result;
      }

      return result;
   }

   /**
    * tileSprites entries are the same objects stored in paletteSprites, so they get updated
    * through that loop.
    */
   public void setDetailLevel(int detailLevel) {
      for(AnimPlayer sprite : this.sprites.values()) {
         sprite.update(detailLevel);
      }

      for(AnimPlayer sprite : this.miniSprites.values()) {
         sprite.update(detailLevel);
      }

      for(AnimPlayer sprite : this.paletteSprites.values()) {
         sprite.update(detailLevel);
      }

      for(AnimPlayer sprite : this.iconSprites.values()) {
         sprite.update(detailLevel);
      }

      for(AnimPlayer sprite : this.outlineSprites.values()) {
         sprite.update(detailLevel);
      }

   }

   /**
    * One table entry: the LUT number within the race's group, the palette, the derived shader
    * type, and the three GLSL snippets for the template's injection markers.
    */
   private static class ColorConfig {
      public final int lutIndex;
      public final ColorScheme palette;
      public final ShaderType type;
      public final String injection0;
      public final String injection1;
      public final String injection2;

      public ColorConfig(int lutIndex, int paletteIndex, String injection0, String injection1, String injection2) {
         this.lutIndex = lutIndex;
         // paletteIndex must lie within ColorScheme.values(), or the table fails to initialise
         // when the class loads.
         this.palette = ColorScheme.values()[paletteIndex];
         this.type = lutIndex == 0 ? ShaderType.NO_LUT : ShaderType.LUT;
         this.injection0 = injection0;
         this.injection1 = injection1;
         this.injection2 = injection2;
      }

      @Override
      public String toString() {
         return "ColorConfig{type=" + this.type + ", lut=" + this.lutIndex + ", codeInjection0='" + this.injection0 + '\'' + ", codeInjection1='" + this.injection1 + '\'' + ", codeInjection2='" + this.injection2 + '\'' + '}';
      }
   }
}
