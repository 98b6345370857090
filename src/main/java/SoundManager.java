/*
 * Plays sound effects and music from one packed resource. load reads clipCount clips, each a
 * format byte and length-prefixed data, then trackCount Track objects, and marks the manager
 * loaded even if reading failed. play routes each index to a clip or a track. Only one clip Player
 * is kept at a time, together with its VolumeControl and currentIndex. stop releases that player,
 * and the shared listener clears currentIndex when the current clip reaches its end. setVolume
 * applies to the clip player and to every track.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;

public final class SoundManager implements PlayerListener {
   /**
    * Indexed by each clip's format byte to build the content type; format 1 gives "audio/x-wav".
    */
   public static final String[] formats = new String[]{"midi", "x-wav", "mpeg", "amr", "amr-wb", "basic", "x-tone-seq", "x-mid", "x-smaf"};
   private static VolumeControl volumeControl;
   private static byte[][] clipData;
   private static byte[] clipFormats;
   private static Player player;
   public static int currentIndex = -1;
   /**
    * A volume of 0 makes play return without sound. Clips receive it through
    * VolumeControl.setLevel.
    */
   private static byte volume = 30;
   public static boolean clipsEnabled = false;
   public static boolean tracksEnabled = false;
   /**
    * One listener instance is registered on every clip player and passed to every Track.
    */
   private static SoundManager listener = new SoundManager();
   private static Track[] tracks;
   private static byte clipCount;
   private static byte trackCount;
   public static boolean loaded = false;

   public static void load() {
      try {
         DataInputStream ds = new DataInputStream(GameController.instance.getClass().getResourceAsStream("/s"));
         clipCount = ds.readByte();
         clipData = new byte[clipCount][];
         clipFormats = new byte[clipCount];

         for(int i = 0; i < clipCount; ++i) {
            clipFormats[i] = ds.readByte();
            // The length is an unsigned short, so a clip holds at most 65535 bytes.
            clipData[i] = new byte[ds.readUnsignedShort()];
            ds.readFully(clipData[i]);
         }

         trackCount = ds.readByte();
         tracks = new Track[trackCount];

         for(int i = 0; i < trackCount; ++i) {
            tracks[i] = new Track(ds, volume, listener);
         }

         ds.close();
      } catch (Exception e) {
      }

      // loaded is set even after a failed read, so the arrays may be null or partly filled.
      loaded = true;
   }

   public static void play(int index, int repeats) {
      if (loaded) {
         if (volume != 0) {
            // Clips and tracks share one index space. Indices below clipCount are sound effects
            // gated by clipsEnabled, and the rest are tracks gated by tracksEnabled, so with 5 clips
            // index 7 plays tracks[2].
            if (index < clipCount && !clipsEnabled || index >= clipCount && !tracksEnabled) {
               return;
            }

            if (index >= clipCount) {
               tracks[index - clipCount].play();
            } else {
               playClip: {
                  // Replaying the current clip reuses its player with the new loop count instead
                  // of decoding the data again.
                  if (index == currentIndex || index == -1) {
                     if (player != null) {
                        try {
                           player.realize();
                           player.addPlayerListener(listener);
                           player.prefetch();
                           player.setLoopCount(repeats);
                           volumeControl.setLevel(volume);
                           player.start();
                        } catch (Exception e) {
                        }
                        break playClip;
                     }
                  }

                  // The old player is released first, so only one clip player exists at a time.
                  stop();
                  byte[] clip = clipData[index];
                  String clipFormat = "audio/" + formats[clipFormats[index]];
                  InputStream p = new ByteArrayInputStream(clip, 0, clip.length);

                  Player created = null;
                  try {
                     created = Manager.createPlayer(p, clipFormat);
                     p.close();
                     created.realize();
                     created.prefetch();
                     created.addPlayerListener(listener);

                     // wait until the player reaches the PREFETCHED state
                     while(created.getState() != Player.PREFETCHED) {
                     }

                     created.setLoopCount(repeats);
                     volumeControl = (VolumeControl)created.getControl("VolumeControl");
                     volumeControl.setLevel(volume);
                     created.start();
                     // player and currentIndex change only after start succeeds. On failure the
                     // new player is closed and the old one is already gone.
                     player = created;
                     currentIndex = index;
                  } catch (Exception e) {
                     if (created != null) {
                        created.close();
                     }
                     return;
                  }
               }

            }
         }
      }
   }

   public final void playerUpdate(Player p, String event, Object data) {
      // MicroEmulator closes a clip's player at its end, so the next play of that clip makes a new one
      if (p == player && END_OF_MEDIA.equals(event)) {
         currentIndex = -1;
      }
   }

   public static void stop() {
      if (loaded) {
         // Stop, deallocate and close each have their own try, so one failing does not skip the
         // others.
         if (currentIndex >= 0 && player != null) {
            try {
               player.stop();
            } catch (Exception e) {
            }

            try {
               player.deallocate();
            } catch (Exception e) {
            }

            try {
               player.close();
            } catch (Exception e) {
            }

            player = null;
         }

         currentIndex = -1;
      }
   }

   public static void setVolume(int v) {
      if (loaded) {
         // Stored as a byte and used by later plays. Failures from tracks are swallowed.
         volume = (byte)v;
         if (volumeControl != null && player != null) {
            volumeControl.setLevel(v);
         }

         try {
            for(int i = 0; i < trackCount; ++i) {
               tracks[i].setVolume(v);
            }
         } catch (Exception e) {
         }

      }
   }
}
