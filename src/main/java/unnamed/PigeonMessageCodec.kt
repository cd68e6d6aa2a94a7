/*
 * Converts the app's message objects and enums to and from Flutter's StandardMessageCodec byte
 * format, using one table of tag bytes per `variant` value. Variants 0 through 8 each have their
 * own branch, and every other value falls into the last branch. On write, a recognized value gets
 * a tag byte from 129 upward, and its payload goes out through another writeValue call. On read,
 * the base codec reads the tag byte and calls readValueOfType, which reads the payload with
 * readValue and rebuilds the object. Both directions recurse through these overrides, so nested
 * values are tagged at every depth. A tag byte means different types in different variants, so the
 * writer and reader must use the same variant.
 */
package unnamed

import app.channel2.AudioVolumeEvent
import app.channel2.AudioVolumeIndicationEvent
import app.channel2.AvatarComponent
import app.channel2.AvatarRippleComponent
import app.channel2.BandKind
import app.channel2.CallButtonLabels
import app.channel2.CameraFacing
import app.channel2.CameraResolutionResult
import app.channel2.CameraSize
import app.channel2.ChannelKind
import app.channel2.ComponentPlacement
import app.channel2.ConnectionStateChangedEvent
import app.channel2.ContactDto
import app.channel2.DownsampleTask
import app.channel2.ErrorEvent
import app.channel2.ResolutionFallback
import app.channel2.ExternalVideoFrame
import app.channel2.FirstRemoteAudioFrameEvent
import app.channel2.FirstRemoteAudioFrameEvent2
import app.channel2.FocusKind
import app.channel2.GradeKind
import app.channel2.IconComponent
import app.channel2.InitialLetterStyle
import app.channel2.JoinChannelRejectedEvent
import app.channel2.JoinChannelRejectedEvent2
import app.channel2.JoinChannelRequest
import app.channel2.JoinChannelRequest2
import app.channel2.JoinChannelSuccessEvent
import app.channel2.JoinChannelSuccessEvent2
import app.channel2.LayerKind
import app.channel2.LiveStreamFrameEvent
import app.channel2.LiveStreamJoinRequest
import app.channel2.LiveStreamOfflineEvent
import app.channel2.LiveStreamTokenEvent
import app.channel2.NetworkQualityEvent
import app.channel2.NormalizedRect
import app.channel2.PhaseKind
import app.channel2.PresentCallScreenRequest
import app.channel2.QoeConfig
import app.channel2.RemoteAudioStateChangedEvent
import app.channel2.RemoteState
import app.channel2.RemoteVideoStateChangedEvent
import app.channel2.RemoteVideoStatsEvent
import app.channel2.ResolvedLayout
import app.channel2.RtcConnectionStateChangedEvent
import app.channel2.RtcErrorEvent
import app.channel2.RtcVolumeInfo
import app.channel2.SetResolutionRequest
import app.channel2.SideKind
import app.channel2.SignalKind
import app.channel2.SlotBorder
import app.channel2.SlotComponents
import app.channel2.SlotMargin
import app.channel2.SlotPlacement
import app.channel2.SpeakingRingComponent
import app.channel2.StageBackground
import app.channel2.SystemIncomingCall
import app.channel2.TextComponent
import app.channel2.TokenPrivilegeWillExpireEvent
import app.channel2.ToneKind
import app.channel2.TrendKind
import app.channel2.UserJoinedEvent
import app.channel2.UserOfflineEvent
import app.channel2.UuNetworkQualityEvent
import app.channel2.UuRemoteMediaStateChangedEvent
import app.channel2.UuRemoteVideoStatsEvent
import app.channel2.UuTokenWillExpireEvent
import app.channel2.UuUserEvent
import app.channel2.UuUserLeftEvent
import app.channel2.ViewKind
import io.flutter.plugin.common.StandardMessageCodec
import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer

// One codec class shared by several channels; `variant` selects which set of message types it handles.
// Enums travel as their Long code, data classes as a list of their fields.
class PigeonMessageCodec(val variant: Int) : StandardMessageCodec() {
  /**
   * Branches on `variant` first and on the tag byte second, because the same tag maps to different
   * types in different variants. The base codec has already consumed the tag byte, so each branch
   * reads only the payload with readValue. Tags that no branch recognizes go to the base
   * implementation, which decodes the standard types.
   */
  override fun readValueOfType(type: Byte, buffer: ByteBuffer): Any? {
    when (variant) {
      0 -> {      
        return when (type) {
          129.toByte() -> {
            return (readValue(buffer) as? List<Any?>)?.let {
              EnabledFlag(it[0] as Boolean?)
            }
          }
          130.toByte() -> {
            return (readValue(buffer) as? List<Any?>)?.let {
              // Same one-element list shape as tag 129; only the tag byte tells the two flag types
              // apart.
              DisabledFlag(it[0] as Boolean?)
            }
          }
          else -> super.readValueOfType(type, buffer)
        }
      }
      1 -> {      
        return when (type) {
          129.toByte() -> {
            // The enum code arrives as a Long and is matched against each entry's `code` after
            // toInt. A code that matches no entry gives null rather than an exception, and so does
            // a null payload. Values outside Int range wrap: 4294967298L becomes 2 after toInt.
            return (readValue(buffer) as Long?)?.let { raw ->
              ViewKind.values().firstOrNull { it.code == raw.toInt() }
            }
          }
          130.toByte() -> {
            return (readValue(buffer) as Long?)?.let { raw ->
              ResolutionFallback.values().firstOrNull { it.code == raw.toInt() }
            }
          }
          131.toByte() -> {
            // CameraFacing code lookup. An unknown code decodes to null, and any code-carrying
            // field then receives null.
            return (readValue(buffer) as Long?)?.let { raw ->
              CameraFacing.values().firstOrNull { it.code == raw.toInt() }
            }
          }
          132.toByte() -> {
            return (readValue(buffer) as Long?)?.let { raw ->
              SideKind.values().firstOrNull { it.code == raw.toInt() }
            }
          }
          133.toByte() -> {
            // `as?` turns a payload that is not a list into null instead of throwing. A list
            // shorter than the indices read here throws IndexOutOfBoundsException.
            return (readValue(buffer) as? List<Any?>)?.let {
              CameraSize(it[0] as Long?, it[1] as Long?)
            }
          }
          134.toByte() -> {
            return (readValue(buffer) as? List<Any?>)?.let {
              // The ViewKind and ResolutionFallback casts rely on entries 129 and 130 of this same variant
              // having decoded those list elements first.
              SetResolutionRequest(it[0] as ViewKind?, it[1] as Long?, it[2] as Long?, it[3] as ResolutionFallback?)
            }
          }
          135.toByte() -> {
            return (readValue(buffer) as? List<Any?>)?.let {
              // Index 2 is already a ViewKind, because the nested tag 129 was decoded while
              // readValue built the list. Index 4 stays an untyped list, and its elements keep
              // whatever type readValue produced.
              CameraResolutionResult(it[0] as Long?, it[1] as Long?, it[2] as ViewKind?, it[3] as Boolean?, it[4] as List<Any?>?)
            }
          }
          else -> super.readValueOfType(type, buffer)
        }
      }
      2 -> {      
        return when (type) {
          129.toByte() -> {
            return (readValue(buffer) as? List<Any?>)?.let {
              // The three strings arrive in the writer's order (userId, displayName, avatarPath),
              // so the index fixes which field each becomes.
              ContactDto(it[0] as String?, it[1] as String?, it[2] as String?)
            }
          }
          else -> super.readValueOfType(type, buffer)
        }
      }
      3 -> {      
        return when (type) {
          129.toByte() -> {
            // Variant 3 tags 129 through 135 are all enums decoded by code lookup. The layout
            // objects below rely on them when they carry enum fields.
            return (readValue(buffer) as Long?)?.let { raw ->
              BandKind.values().firstOrNull { it.code == raw.toInt() }
            }
          }
          130.toByte() -> {
            return (readValue(buffer) as Long?)?.let { raw ->
              TrendKind.values().firstOrNull { it.code == raw.toInt() }
            }
          }
          131.toByte() -> {
            return (readValue(buffer) as Long?)?.let { raw ->
              DownsampleTask.values().firstOrNull { it.code == raw.toInt() }
            }
          }
          132.toByte() -> {
            return (readValue(buffer) as Long?)?.let { raw ->
              QoeConfig.values().firstOrNull { it.code == raw.toInt() }
            }
          }
          133.toByte() -> {
            return (readValue(buffer) as Long?)?.let { raw ->
              GradeKind.values().firstOrNull { it.code == raw.toInt() }
            }
          }
          134.toByte() -> {
            return (readValue(buffer) as Long?)?.let { raw ->
              FocusKind.values().firstOrNull { it.code == raw.toInt() }
            }
          }
          135.toByte() -> {
            return (readValue(buffer) as Long?)?.let { raw ->
              LayerKind.values().firstOrNull { it.code == raw.toInt() }
            }
          }
          136.toByte() -> {
            return (readValue(buffer) as? List<Any?>)?.let {
              // Four doubles in writer order: normalizedX, normalizedY, normalizedWidth,
              // normalizedHeight. A non-double element, such as an integer, fails the `as Double?`
              // cast.
              NormalizedRect(it[0] as Double?, it[1] as Double?, it[2] as Double?, it[3] as Double?)
            }
          }
          137.toByte() -> {
            return (readValue(buffer) as? List<Any?>)?.let {
              SlotBorder(it[0] as Double?, it[1] as Long?)
            }
          }
          138.toByte() -> {
            return (readValue(buffer) as? List<Any?>)?.let {
              // Margins follow the writer's top, right, bottom, left order, not the order of a
              // rectangle's left, top, right, bottom.
              SlotMargin(it[0] as Double?, it[1] as Double?, it[2] as Double?, it[3] as Double?)
            }
          }
          139.toByte() -> {
            return (readValue(buffer) as? List<Any?>)?.let {
              // Indices 2 and 6 (align and fallbackAlign on the writer side) are LayerKind values
              // already decoded through tag 135 of this variant.
              ComponentPlacement(it[0] as Boolean?, it[1] as String?, it[2] as LayerKind?, it[3] as Double?, it[4] as Double?, it[5] as Double?, it[6] as LayerKind?)
            }
          }
          140.toByte() -> {
            return (readValue(buffer) as? List<Any?>)?.let {
              // Indices 0 and 1 are lists of ARGB colors. Their element types are not converted
              // here, so they arrive as readValue produced them.
              InitialLetterStyle(it[0] as List<Long>?, it[1] as List<Long>?, it[2] as Long?, it[3] as Double?, it[4] as String?)
            }
          }
          141.toByte() -> {
            return (readValue(buffer) as? List<Any?>)?.let {
              AvatarRippleComponent(it[0] as Boolean?, it[1] as Double?)
            }
          }
          142.toByte() -> {
            return (readValue(buffer) as? List<Any?>)?.let {
              // The nested placement (tag 139) and letter style (tag 140) are decoded inside the
              // outer readValue call before these casts run. A nested value of the wrong tag fails
              // its cast.
              AvatarComponent(it[0] as ComponentPlacement?, it[1] as Double?, it[2] as Double?, it[3] as Double?, it[4] as InitialLetterStyle?)
            }
          }
          143.toByte() -> {
            return (readValue(buffer) as? List<Any?>)?.let {
              // Eight elements matching the writer's order; index 0 is a ComponentPlacement
              // already decoded via tag 139.
              TextComponent(it[0] as ComponentPlacement?, it[1] as Double?, it[2] as Double?, it[3] as Double?, it[4] as Long?, it[5] as Boolean?, it[6] as Long?, it[7] as Double?)
            }
          }
          144.toByte() -> {
            return (readValue(buffer) as? List<Any?>)?.let {
              // Index 0 is the nested placement. The icon name and the style are strings at
              // indices 1 and 6.
              IconComponent(it[0] as ComponentPlacement?, it[1] as String?, it[2] as Long?, it[3] as Double?, it[4] as Double?, it[5] as Double?, it[6] as String?)
            }
          }
          145.toByte() -> {
            return (readValue(buffer) as? List<Any?>)?.let {
              // Four elements: visible, colorArgb, width, fadeMs.
              SpeakingRingComponent(it[0] as Boolean?, it[1] as Long?, it[2] as Double?, it[3] as Long?)
            }
          }
          146.toByte() -> {
            return (readValue(buffer) as? List<Any?>)?.let {
              SlotComponents(it[0] as AvatarComponent?, it[1] as AvatarRippleComponent?, it[2] as TextComponent?, it[3] as TextComponent?, it[4] as IconComponent?, it[5] as IconComponent?, it[6] as IconComponent?, it[7] as SpeakingRingComponent?)
            }
          }
          147.toByte() -> {
            return (readValue(buffer) as? List<Any?>)?.let {
              SlotPlacement(it[0] as String?, it[1] as BandKind?, it[2] as Long?, it[3] as String?, it[4] as NormalizedRect?, it[5] as Long?, it[6] as Boolean?, it[7] as Boolean?, it[8] as TrendKind?, it[9] as Double?, it[10] as SlotBorder?, it[11] as SlotMargin?, it[12] as String?, it[13] as QoeConfig?, it[14] as String?, it[15] as Boolean?, it[16] as Boolean?, it[17] as SlotComponents?, it[18] as Long?, it[19] as Double?, it[20] as Double?, it[21] as DownsampleTask?, it[22] as String?)
            }
          }
          148.toByte() -> {
            return (readValue(buffer) as? List<Any?>)?.let {
              // The writer puts imageName at index 0 and backdropColorArgb at index 1, so the
              // constructor gets the Long from index 1 as its first argument and the String from
              // index 0 as its second.
              StageBackground(it[1] as Long?, it[0] as String?)
            }
          }
          149.toByte() -> {
            return (readValue(buffer) as? List<Any?>)?.let {
              ResolvedLayout(it[0] as String?, it[1] as String?, it[2] as Long?, it[3] as Boolean?, it[4] as FocusKind?, it[5] as Long?, it[6] as StageBackground?, it[7] as Boolean?, it[8] as GradeKind?, it[9] as List<Any?>?, it[10] as Long?, it[11] as Boolean?, it[12] as Boolean?, it[13] as Boolean?, it[14] as List<Any?>?)
            }
          }
          else -> super.readValueOfType(type, buffer)
        }
      }
      4 -> {      
        return when (type) {
          129.toByte() -> {
            return (readValue(buffer) as? List<Any?>)?.let {
              // Six elements in the writer's order: appId, channelId, localUid, remoteUid, token,
              // sessionId.
              LiveStreamJoinRequest(it[0] as String?, it[1] as String?, it[2] as Long?, it[3] as Long?, it[4] as String?, it[5] as Long?)
            }
          }
          130.toByte() -> {
            return (readValue(buffer) as? List<Any?>)?.let {
              // Six elements: channelId, then remoteUid, sessionId, width, height and elapsedMs,
              // all as Long.
              LiveStreamFrameEvent(it[0] as String?, it[1] as Long?, it[2] as Long?, it[3] as Long?, it[4] as Long?, it[5] as Long?)
            }
          }
          131.toByte() -> {
            return (readValue(buffer) as? List<Any?>)?.let {
              // Four elements: channelId, remoteUid, sessionId, reason.
              LiveStreamOfflineEvent(it[0] as String?, it[1] as Long?, it[2] as Long?, it[3] as Long?)
            }
          }
          132.toByte() -> {
            return (readValue(buffer) as? List<Any?>)?.let {
              // The writer sends channelId, remoteUid, sessionId in that order. The constructor
              // receives index 1 and index 2 first and the channelId string from index 0 last.
              LiveStreamTokenEvent(it[1] as Long?, it[2] as Long?, it[0] as String?)
            }
          }
          else -> super.readValueOfType(type, buffer)
        }
      }
      5 -> {      
        return when (type) {
          129.toByte() -> {
            return (readValue(buffer) as Long?)?.let { raw ->
              ToneKind.values().firstOrNull { it.code == raw.toInt() }
            }
          }
          130.toByte() -> {
            return (readValue(buffer) as? List<Any?>)?.let {
              // Two elements: the call id string and the video flag.
              PresentCallScreenRequest(it[0] as String?, it[1] as Boolean?)
            }
          }
          131.toByte() -> {
            return (readValue(buffer) as? List<Any?>)?.let {
              CallButtonLabels(it[0] as String?, it[1] as String?, it[2] as String?, it[3] as String?, it[4] as String?, it[5] as String?, it[6] as String?, it[7] as String?, it[8] as String?, it[9] as String?, it[10] as String?)
            }
          }
          else -> super.readValueOfType(type, buffer)
        }
      }
      6 -> {      return readPigeonValue(type, buffer)
}
      // Variant 7 defines no custom tags, so every tag goes straight to the base codec.
      7 -> {      return super.readValueOfType(type, buffer)
}
      8 -> {      
        return when (type) {
          129.toByte() -> {
            return (readValue(buffer) as? List<Any?>)?.let {
              // Five elements: callId, callerName, callerUserId, hasVideo, systemLogHandle.
              SystemIncomingCall(it[0] as String?, it[1] as String?, it[2] as String?, it[3] as Boolean?, it[4] as String?)
            }
          }
          else -> super.readValueOfType(type, buffer)
        }
      }
      else -> {      
        // Reached for every variant except 0 through 8, for example 9 or a negative number.
        return when (type) {
          129.toByte() -> {
            return (readValue(buffer) as? List<Any?>)?.let {
              // Index 3 is cast to a non-null Boolean, so a null hasVideo fails here, while the
              // other fields accept null.
              JoinChannelRequest2(it[0] as String?, it[1] as String?, it[2] as String?, it[3] as Boolean)
            }
          }
          130.toByte() -> {
            return (readValue(buffer) as? List<Any?>)?.let {
              // Three elements: channel, userId, elapsedMs.
              JoinChannelSuccessEvent2(it[0] as String?, it[1] as String?, it[2] as Long?)
            }
          }
          131.toByte() -> {
            return (readValue(buffer) as? List<Any?>)?.let {
              // A one-element list holding the user id.
              UuUserEvent(it[0] as String?)
            }
          }
          132.toByte() -> {
            return (readValue(buffer) as? List<Any?>)?.let {
              UuUserLeftEvent(it[0] as String?, it[1] as String?)
            }
          }
          133.toByte() -> {
            return (readValue(buffer) as? List<Any?>)?.let {
              // The state travels as a String in this variant, unlike the PhaseKind enum used in
              // variant 6.
              RtcConnectionStateChangedEvent(it[0] as String?)
            }
          }
          134.toByte() -> {
            return (readValue(buffer) as? List<Any?>)?.let {
              // Two strings: userId, then state.
              UuRemoteMediaStateChangedEvent(it[0] as String?, it[1] as String?)
            }
          }
          135.toByte() -> {
            return (readValue(buffer) as? List<Any?>)?.let {
              // The writer sends userId at index 0 and elapsedMs at index 1. The constructor
              // receives the Long from index 1 first and the String second.
              FirstRemoteAudioFrameEvent(it[1] as Long?, it[0] as String?)
            }
          }
          136.toByte() -> {
            return (readValue(buffer) as? List<Any?>)?.let {
              // Six elements: the String userId, then five Long statistics in the writer's order.
              UuRemoteVideoStatsEvent(it[0] as String?, it[1] as Long?, it[2] as Long?, it[3] as Long?, it[4] as Long?, it[5] as Long?)
            }
          }
          137.toByte() -> {
            return (readValue(buffer) as? List<Any?>)?.let {
              // A one-element list holding the seconds left.
              UuTokenWillExpireEvent(it[0] as Long?)
            }
          }
          138.toByte() -> {
            return (readValue(buffer) as? List<Any?>)?.let {
              // The writer order is userId, volume. The constructor takes the volume from index 1
              // first.
              AudioVolumeEvent(it[1] as Long?, it[0] as String?)
            }
          }
          139.toByte() -> {
            return (readValue(buffer) as? List<Any?>)?.let {
              // The writer sends userId, uplinkQuality, downlinkQuality. The constructor gets both
              // qualities first and the userId from index 0 last.
              UuNetworkQualityEvent(it[1] as Long?, it[2] as Long?, it[0] as String?)
            }
          }
          140.toByte() -> {
            return (readValue(buffer) as? List<Any?>)?.let {
              // The writer sends code, message, closeCode. The constructor receives code (index
              // 0), closeCode (index 2) and then message (index 1).
              RtcErrorEvent(it[0] as Long?, it[2] as Long?, it[1] as String?)
            }
          }
          141.toByte() -> {
            return (readValue(buffer) as? List<Any?>)?.let {
              // Two elements: the Long code and the channel name.
              JoinChannelRejectedEvent2(it[0] as Long?, it[1] as String?)
            }
          }
          else -> super.readValueOfType(type, buffer)
        }
      }
    }
  }
  private fun readPigeonValue(type: Byte, buffer: ByteBuffer): Any? {
    return when (type) {
      129.toByte() -> {
        // The ChannelKind code lookup returns null for an unmatched code. UserOfflineEvent (tag
        // 137) then gets a null reason.
        return (readValue(buffer) as Long?)?.let { raw ->
          ChannelKind.values().firstOrNull { it.code == raw.toInt() }
        }
      }
      130.toByte() -> {
        // PhaseKind lookup, used as the state of ConnectionStateChangedEvent (tag 138).
        return (readValue(buffer) as Long?)?.let { raw ->
          PhaseKind.values().firstOrNull { it.code == raw.toInt() }
        }
      }
      131.toByte() -> {
        // SignalKind code lookup. No object in this table holds a SignalKind, so it only appears
        // as a standalone value.
        return (readValue(buffer) as Long?)?.let { raw ->
          SignalKind.values().firstOrNull { it.code == raw.toInt() }
        }
      }
      132.toByte() -> {
        // RemoteState lookup, shared by the video (139) and audio (140) state events.
        return (readValue(buffer) as Long?)?.let { raw ->
          RemoteState.values().firstOrNull { it.code == raw.toInt() }
        }
      }
      133.toByte() -> {
        return (readValue(buffer) as? List<Any?>)?.let {
          // Three elements in writer order: token, channel, uid.
          JoinChannelRequest(it[0] as String?, it[1] as String?, it[2] as Long?)
        }
      }
      134.toByte() -> {
        return (readValue(buffer) as? List<Any?>)?.let {
          // Index 0 is the raw frame as a ByteArray from the base codec's byte-array type. The
          // remaining five are Long fields in the writer's order.
          ExternalVideoFrame(it[0] as ByteArray?, it[1] as Long?, it[2] as Long?, it[3] as Long?, it[4] as Long?, it[5] as Long?)
        }
      }
      135.toByte() -> {
        return (readValue(buffer) as? List<Any?>)?.let {
          // The writer sends channel, uid, elapsedMs. The constructor receives uid and elapsedMs
          // first and the channel string last.
          JoinChannelSuccessEvent(it[1] as Long?, it[2] as Long?, it[0] as String?)
        }
      }
      136.toByte() -> {
        return (readValue(buffer) as? List<Any?>)?.let {
          UserJoinedEvent(it[0] as Long?, it[1] as Long?)
        }
      }
      137.toByte() -> {
        return (readValue(buffer) as? List<Any?>)?.let {
          // Index 1 is a ChannelKind already decoded through tag 129 of this table.
          UserOfflineEvent(it[0] as Long?, it[1] as ChannelKind?)
        }
      }
      138.toByte() -> {
        return (readValue(buffer) as? List<Any?>)?.let {
          // Index 0 is a PhaseKind decoded through tag 130; index 1 is the numeric reason.
          ConnectionStateChangedEvent(it[0] as PhaseKind?, it[1] as Long?)
        }
      }
      139.toByte() -> {
        return (readValue(buffer) as? List<Any?>)?.let {
          // Index 1 is a RemoteState from tag 132, between the uid and the reason.
          RemoteVideoStateChangedEvent(it[0] as Long?, it[1] as RemoteState?, it[2] as Long?)
        }
      }
      140.toByte() -> {
        return (readValue(buffer) as? List<Any?>)?.let {
          // Same shape as the video state event, so only the tag byte (139 or 140) tells audio
          // from video.
          RemoteAudioStateChangedEvent(it[0] as Long?, it[1] as RemoteState?, it[2] as Long?)
        }
      }
      141.toByte() -> {
        return (readValue(buffer) as? List<Any?>)?.let {
          // Two Longs: uid and elapsedMilliseconds.
          FirstRemoteAudioFrameEvent2(it[0] as Long?, it[1] as Long?)
        }
      }
      142.toByte() -> {
        return (readValue(buffer) as? List<Any?>)?.let {
          // Six Longs: uid, then decoder and renderer frame rates, width, height and bitrate.
          RemoteVideoStatsEvent(it[0] as Long?, it[1] as Long?, it[2] as Long?, it[3] as Long?, it[4] as Long?, it[5] as Long?)
        }
      }
      143.toByte() -> {
        return (readValue(buffer) as? List<Any?>)?.let {
          // Index 2 is the retried flag and must be a Boolean or null.
          JoinChannelRejectedEvent(it[0] as Long?, it[1] as String?, it[2] as Boolean?)
        }
      }
      144.toByte() -> {
        return (readValue(buffer) as? List<Any?>)?.let {
          // A one-element list holding the token string.
          TokenPrivilegeWillExpireEvent(it[0] as String?)
        }
      }
      145.toByte() -> {
        return (readValue(buffer) as? List<Any?>)?.let {
          // Two Longs: uid and volume.
          RtcVolumeInfo(it[0] as Long?, it[1] as Long?)
        }
      }
      146.toByte() -> {
        return (readValue(buffer) as? List<Any?>)?.let {
          // Index 0 is a list whose entries were each decoded through tag 145 into RtcVolumeInfo.
          // Index 1 is the total volume.
          AudioVolumeIndicationEvent(it[0] as List<Any?>?, it[1] as Long?)
        }
      }
      147.toByte() -> {
        return (readValue(buffer) as? List<Any?>)?.let {
          // Three Longs: uid, txQuality, rxQuality.
          NetworkQualityEvent(it[0] as Long?, it[1] as Long?, it[2] as Long?)
        }
      }
      148.toByte() -> {
        return (readValue(buffer) as? List<Any?>)?.let {
          // Two elements: the numeric code and the message.
          ErrorEvent(it[0] as Long?, it[1] as String?)
        }
      }
      else -> super.readValueOfType(type, buffer)
    }
  }
  /**
   * Writes one tag byte and then the payload. The recursive writeValue calls come back into this
   * override, so enums and objects inside the payload list get their own tags. The low eight bits
   * of the Int are written, so 129 becomes byte 0x81, which the reader compares as 129.toByte(),
   * that is -127. Values no branch recognizes go to the base codec, which throws
   * IllegalArgumentException for types it cannot encode.
   */
  override fun writeValue(stream: ByteArrayOutputStream, value: Any?) {
    when (variant) {
      0 -> {      
        when (value) {
          is EnabledFlag -> {
            stream.write(129)
            // Even a single field is wrapped in a list, because the reader expects a list and
            // would return null for a bare Boolean.
            writeValue(stream, listOf(value.flag))
          }
          is DisabledFlag -> {
            stream.write(130)
            writeValue(stream, listOf(value.flag))
          }
          else -> super.writeValue(stream, value)
        }
      }
      1 -> {      
        when (value) {
          is ViewKind -> {
            stream.write(129)
            // The code is widened to Long so that it is encoded as a Long, which is the type the
            // reader's `as Long?` cast expects.
            writeValue(stream, value.code.toLong())
          }
          is ResolutionFallback -> {
            stream.write(130)
            writeValue(stream, value.code.toLong())
          }
          is CameraFacing -> {
            stream.write(131)
            writeValue(stream, value.code.toLong())
          }
          is SideKind -> {
            stream.write(132)
            writeValue(stream, value.code.toLong())
          }
          is CameraSize -> {
            stream.write(133)
            writeValue(stream, listOf(value.width, value.height))
          }
          is SetResolutionRequest -> {
            stream.write(134)
            // The ratio and fallback are enums, so they are written inside the list with tags 129
            // and 130 of this same variant.
            writeValue(stream, listOf(value.ratio, value.preferredWidth, value.preferredHeight, value.fallback))
          }
          is CameraResolutionResult -> {
            stream.write(135)
            // Index 2 is the ViewKind ratio, written with tag 129. availableForRatio is passed
            // through unchanged, so it must be something the base codec or this codec can encode.
            writeValue(stream, listOf(value.width, value.height, value.ratio, value.exactMatch, value.availableForRatio))
          }
          else -> super.writeValue(stream, value)
        }
      }
      2 -> {      
        when (value) {
          is ContactDto -> {
            stream.write(129)
            // Field order here defines the reader's indices 0 to 2.
            writeValue(stream, listOf(value.userId, value.displayName, value.avatarPath))
          }
          else -> super.writeValue(stream, value)
        }
      }
      3 -> {      
        when (value) {
          is BandKind -> {
            stream.write(129)
            // Variant 3 enums each get their own tag from 129 to 135. All of them share the
            // code-then-Long encoding.
            writeValue(stream, value.code.toLong())
          }
          is TrendKind -> {
            stream.write(130)
            writeValue(stream, value.code.toLong())
          }
          is DownsampleTask -> {
            stream.write(131)
            writeValue(stream, value.code.toLong())
          }
          is QoeConfig -> {
            stream.write(132)
            writeValue(stream, value.code.toLong())
          }
          is GradeKind -> {
            stream.write(133)
            writeValue(stream, value.code.toLong())
          }
          is FocusKind -> {
            stream.write(134)
            writeValue(stream, value.code.toLong())
          }
          is LayerKind -> {
            stream.write(135)
            writeValue(stream, value.code.toLong())
          }
          is NormalizedRect -> {
            stream.write(136)
            writeValue(stream, listOf(value.normalizedX, value.normalizedY, value.normalizedWidth, value.normalizedHeight))
          }
          is SlotBorder -> {
            stream.write(137)
            writeValue(stream, listOf(value.width, value.colorArgb))
          }
          is SlotMargin -> {
            stream.write(138)
            writeValue(stream, listOf(value.top, value.right, value.bottom, value.left))
          }
          is ComponentPlacement -> {
            stream.write(139)
            // align and fallbackAlign are LayerKind values, so they are nested with tag 135.
            writeValue(stream, listOf(value.visible, value.relativeTo, value.align, value.gap, value.gapRatio, value.minGap, value.fallbackAlign))
          }
          is InitialLetterStyle -> {
            stream.write(140)
            // The two color lists are written as plain lists of numbers; the letter case is a
            // String.
            writeValue(stream, listOf(value.bgColorsArgb, value.bgEndColorsArgb, value.textColorArgb, value.fontSizeRatio, value.letterCase))
          }
          is AvatarRippleComponent -> {
            stream.write(141)
            writeValue(stream, listOf(value.visible, value.diameterRatio))
          }
          is AvatarComponent -> {
            stream.write(142)
            writeValue(stream, listOf(value.placement, value.sizeRatio, value.minSizeDp, value.maxSizeDp, value.letterStyle))
          }
          is TextComponent -> {
            stream.write(143)
            writeValue(stream, listOf(value.placement, value.fontSizeRatio, value.maxFontSize, value.minFontSize, value.textColorArgb, value.bold, value.maxLength, value.maxWidthDp))
          }
          is IconComponent -> {
            stream.write(144)
            // The placement recurses with tag 139; icon and style are Strings at positions 1 and
            // 6.
            writeValue(stream, listOf(value.placement, value.icon, value.colorArgb, value.sizeRatio, value.maxSize, value.minSize, value.style))
          }
          is SpeakingRingComponent -> {
            stream.write(145)
            writeValue(stream, listOf(value.visible, value.colorArgb, value.width, value.fadeMs))
          }
          is SlotComponents -> {
            stream.write(146)
            // The username and status TextComponents, and the three IconComponents, are told apart
            // only by their position in this list.
            writeValue(stream, listOf(value.avatar, value.avatarRipple, value.username, value.status, value.micOffIcon, value.videoOffIcon, value.networkIcon, value.speakingRing))
          }
          is SlotPlacement -> {
            stream.write(147)
            writeValue(stream, listOf(value.slotId, value.role, value.remoteUid, value.remoteUserId, value.rect, value.zOrder, value.draggable, value.tappable, value.shape, value.cornerRadius, value.border, value.margin, value.aspectRatio, value.streamType, value.statusText, value.audioMuted, value.videoMuted, value.components, value.noVideoBackdropColorArgb, value.dragOffsetDx, value.dragOffsetDy, value.fitMode, value.displayNameOverrideText))
          }
          is StageBackground -> {
            stream.write(148)
            writeValue(stream, listOf(value.imageName, value.backdropColorArgb))
          }
          is ResolvedLayout -> {
            stream.write(149)
            // background recurses with tag 148, and each element of slots with tag 147. snapPolicy
            // and presentationContext are enums written with tags 134 and 133.
            writeValue(stream, listOf(value.callId, value.groupId, value.participantCount, value.groupDraggable, value.snapPolicy, value.transitionMs, value.background, value.callConnected, value.presentationContext, value.slots, value.resolvedAtMs, value.endedActionsVisible, value.incomingActionsVisible, value.callEnded, value.remoteUids))
          }
          else -> super.writeValue(stream, value)
        }
      }
      4 -> {      
        when (value) {
          is LiveStreamJoinRequest -> {
            stream.write(129)
            writeValue(stream, listOf(value.appId, value.channelId, value.localUid, value.remoteUid, value.token, value.sessionId))
          }
          is LiveStreamFrameEvent -> {
            stream.write(130)
            writeValue(stream, listOf(value.channelId, value.remoteUid, value.sessionId, value.width, value.height, value.elapsedMs))
          }
          is LiveStreamOfflineEvent -> {
            stream.write(131)
            writeValue(stream, listOf(value.channelId, value.remoteUid, value.sessionId, value.reason))
          }
          is LiveStreamTokenEvent -> {
            stream.write(132)
            writeValue(stream, listOf(value.channelId, value.remoteUid, value.sessionId))
          }
          else -> super.writeValue(stream, value)
        }
      }
      5 -> {      
        when (value) {
          is ToneKind -> {
            stream.write(129)
            // The only enum in variant 5; it shares the code-as-Long encoding.
            writeValue(stream, value.code.toLong())
          }
          is PresentCallScreenRequest -> {
            stream.write(130)
            // Two fields: the call id and the video flag.
            writeValue(stream, listOf(value.callId, value.isVideoCall))
          }
          is CallButtonLabels -> {
            stream.write(131)
            writeValue(stream, listOf(value.flipCamera, value.speaker, value.cameraOn, value.cameraOff, value.microphone, value.endCall, value.back, value.declineCall, value.acceptCall, value.closeEnded, value.redial))
          }
          else -> super.writeValue(stream, value)
        }
      }
      6 -> {      
        // Write table for variant 6. Its tags must stay equal to those in readPigeonValue, which
        // decodes this variant.
        when (value) {
          is ChannelKind -> {
            stream.write(129)
            writeValue(stream, value.code.toLong())
          }
          is PhaseKind -> {
            stream.write(130)
            writeValue(stream, value.code.toLong())
          }
          is SignalKind -> {
            stream.write(131)
            writeValue(stream, value.code.toLong())
          }
          is RemoteState -> {
            stream.write(132)
            writeValue(stream, value.code.toLong())
          }
          is JoinChannelRequest -> {
            stream.write(133)
            // Three fields: token, channel, uid.
            writeValue(stream, listOf(value.token, value.channel, value.uid))
          }
          is ExternalVideoFrame -> {
            stream.write(134)
            writeValue(stream, listOf(value.bytes, value.width, value.height, value.pixelFormat, value.rotation, value.timestampMs))
          }
          is JoinChannelSuccessEvent -> {
            stream.write(135)
            writeValue(stream, listOf(value.channel, value.uid, value.elapsedMs))
          }
          is UserJoinedEvent -> {
            stream.write(136)
            writeValue(stream, listOf(value.uid, value.elapsedMs))
          }
          is UserOfflineEvent -> {
            stream.write(137)
            // reason is a ChannelKind, written inside the list with tag 129.
            writeValue(stream, listOf(value.uid, value.reason))
          }
          is ConnectionStateChangedEvent -> {
            stream.write(138)
            // state is a PhaseKind and recurses with tag 130.
            writeValue(stream, listOf(value.state, value.reason))
          }
          is RemoteVideoStateChangedEvent -> {
            stream.write(139)
            // The state recurses with tag 132; the audio event below uses the same layout under
            // tag 140.
            writeValue(stream, listOf(value.uid, value.state, value.reason))
          }
          is RemoteAudioStateChangedEvent -> {
            stream.write(140)
            writeValue(stream, listOf(value.uid, value.state, value.reason))
          }
          is FirstRemoteAudioFrameEvent2 -> {
            stream.write(141)
            writeValue(stream, listOf(value.uid, value.elapsedMilliseconds))
          }
          is RemoteVideoStatsEvent -> {
            stream.write(142)
            writeValue(stream, listOf(value.uid, value.decoderOutputFrameRate, value.rendererOutputFrameRate, value.width, value.height, value.receivedBitrateKbps))
          }
          is JoinChannelRejectedEvent -> {
            stream.write(143)
            writeValue(stream, listOf(value.code, value.channel, value.retried))
          }
          is TokenPrivilegeWillExpireEvent -> {
            stream.write(144)
            writeValue(stream, listOf(value.token))
          }
          is RtcVolumeInfo -> {
            stream.write(145)
            writeValue(stream, listOf(value.uid, value.volume))
          }
          is AudioVolumeIndicationEvent -> {
            stream.write(146)
            // Each speaker entry is an RtcVolumeInfo, so it recurses with tag 145 inside the list.
            writeValue(stream, listOf(value.speakers, value.totalVolume))
          }
          is NetworkQualityEvent -> {
            stream.write(147)
            writeValue(stream, listOf(value.uid, value.txQuality, value.rxQuality))
          }
          is ErrorEvent -> {
            stream.write(148)
            writeValue(stream, listOf(value.code, value.message))
          }
          else -> super.writeValue(stream, value)
        }
      }
      // Variant 7 has no custom types and passes everything to the base codec.
      7 -> {      super.writeValue(stream, value)
}
      8 -> {      
        when (value) {
          is SystemIncomingCall -> {
            stream.write(129)
            writeValue(stream, listOf(value.callId, value.callerName, value.callerUserId, value.hasVideo, value.systemLogHandle))
          }
          else -> super.writeValue(stream, value)
        }
      }
      else -> {      
        // Used for every variant other than 0 through 8, mirroring the reader's last branch.
        when (value) {
          is JoinChannelRequest2 -> {
            stream.write(129)
            writeValue(stream, listOf(value.token, value.channel, value.userId, value.hasVideo))
          }
          is JoinChannelSuccessEvent2 -> {
            stream.write(130)
            writeValue(stream, listOf(value.channel, value.userId, value.elapsedMs))
          }
          is UuUserEvent -> {
            stream.write(131)
            writeValue(stream, listOf(value.userId))
          }
          is UuUserLeftEvent -> {
            stream.write(132)
            writeValue(stream, listOf(value.userId, value.reason))
          }
          is RtcConnectionStateChangedEvent -> {
            stream.write(133)
            writeValue(stream, listOf(value.state))
          }
          is UuRemoteMediaStateChangedEvent -> {
            stream.write(134)
            writeValue(stream, listOf(value.userId, value.state))
          }
          is FirstRemoteAudioFrameEvent -> {
            stream.write(135)
            // userId is written first and elapsedMs second; the reader passes them to the
            // constructor swapped.
            writeValue(stream, listOf(value.userId, value.elapsedMs))
          }
          is UuRemoteVideoStatsEvent -> {
            stream.write(136)
            writeValue(stream, listOf(value.userId, value.receivedFrameRate, value.renderFrameRate, value.width, value.height, value.receivedBitrateKbps))
          }
          is UuTokenWillExpireEvent -> {
            stream.write(137)
            // A one-element list holding the seconds left.
            writeValue(stream, listOf(value.secondsLeft))
          }
          is AudioVolumeEvent -> {
            stream.write(138)
            writeValue(stream, listOf(value.userId, value.volume))
          }
          is UuNetworkQualityEvent -> {
            stream.write(139)
            writeValue(stream, listOf(value.userId, value.uplinkQuality, value.downlinkQuality))
          }
          is RtcErrorEvent -> {
            stream.write(140)
            writeValue(stream, listOf(value.code, value.message, value.closeCode))
          }
          is JoinChannelRejectedEvent2 -> {
            stream.write(141)
            // Two fields: code and channel.
            writeValue(stream, listOf(value.code, value.channel))
          }
          else -> super.writeValue(stream, value)
        }
      }
    }
  }
}
