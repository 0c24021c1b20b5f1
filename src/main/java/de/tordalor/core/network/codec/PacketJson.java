/*
 * Converts PacketContainers to JSON text and back, wrapping each payload value in a small tagged
 * object so the reader can rebuild its exact Java type. write and read handle the outer
 * type/packet envelope. writeValue and readValue recurse through lists, maps and arrays, and hand
 * cloud objects to one shared Gson instance. That instance has adapters for the API request,
 * response and update packets, and these call writeValue and readValue on their payload fields, so
 * the tagging also applies inside those packets. Class names read from the wire must carry the
 * cloud prefix, apart from the array component types listed in componentClass.
 */
package de.tordalor.core.network.codec;

import de.tordalor.bridge.libs.gson.Gson;
import de.tordalor.bridge.libs.gson.GsonBuilder;
import de.tordalor.bridge.libs.gson.JsonArray;
import de.tordalor.bridge.libs.gson.JsonDeserializationContext;
import de.tordalor.bridge.libs.gson.JsonDeserializer;
import de.tordalor.bridge.libs.gson.JsonElement;
import de.tordalor.bridge.libs.gson.JsonNull;
import de.tordalor.bridge.libs.gson.JsonObject;
import de.tordalor.bridge.libs.gson.JsonParseException;
import de.tordalor.bridge.libs.gson.JsonParser;
import de.tordalor.bridge.libs.gson.JsonPrimitive;
import de.tordalor.bridge.libs.gson.JsonSerializationContext;
import de.tordalor.bridge.libs.gson.JsonSerializer;
import de.tordalor.bridge.libs.gson.TypeAdapter;
import de.tordalor.bridge.libs.gson.stream.JsonReader;
import de.tordalor.bridge.libs.gson.stream.JsonToken;
import de.tordalor.bridge.libs.gson.stream.JsonWriter;
import de.tordalor.core.api.exceptions.CloudException;
import de.tordalor.core.config.adapter.ServerGroupAdapter;
import de.tordalor.core.network.PacketContainer;
import de.tordalor.core.network.PacketType;
import de.tordalor.core.network.packets.api.ApiRequestPacket;
import de.tordalor.core.network.packets.api.ApiRequestPacketToSpecific;
import de.tordalor.core.network.packets.api.ApiResponsePacket;
import de.tordalor.core.network.packets.api.ApiUpdateObjectPacket;
import de.tordalor.core.server.ServerGroup;

import java.io.IOException;
import java.io.Serializable;
import java.lang.reflect.Array;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import java.util.function.BiConsumer;

/**
 * Strict JSON (de)serialization of the wire protocol. Every value carries a
 * type tag so primitives and enum constants keep their exact type, lists and
 * maps their element types. Objects, enums and array components outside the
 * cloud's own package are rejected, apart from a few JDK array component
 * types.
 */
public final class PacketJson {

  /** Only classes of the cloud itself may be referenced on the wire. */
  private static final String ALLOWED_PACKAGE = "de.tordalor.";

  /**
   * One instance serves every call, and Gson instances are thread-safe. HTML escaping is off, so
   * characters such as < and = stay literal. Because the adapters are registered here, these types
   * use the custom format wherever Gson meets them inside an object, not only at the top level.
   */
  private static final Gson GSON = new GsonBuilder()
      .disableHtmlEscaping()
      .serializeSpecialFloatingPointValues()
      // byte[] as Base64 - Gson's default byte array adapter emits one JSON number per byte
      .registerTypeAdapter(byte[].class, new Base64Adapter().nullSafe())
      // ServerGroup uses its own adapter
      .registerTypeAdapter(ServerGroup.class, new ServerGroupAdapter())
      // request/response packets write their payloads as tagged values
      .registerTypeAdapter(ApiRequestPacket.class, requestAdapter())
      .registerTypeAdapter(ApiRequestPacketToSpecific.class, specificRequestAdapter())
      .registerTypeAdapter(ApiResponsePacket.class, responseAdapter())
      .registerTypeAdapter(ApiUpdateObjectPacket.class, updateAdapter())
      .create();

  private PacketJson() {
  }

  /**
   * Builds the envelope from the packet type name and the tagged payload. A null packet type
   * becomes JSON null, which this Gson leaves out of the output, and read treats an absent key the
   * same way.
   */
  public static String write(PacketContainer container) {
    JsonObject json = new JsonObject();
    json.addProperty("type", container.getPacketType() == null ? null : container.getPacketType().name());
    json.add("packet", writeValue(container.getPacket()));
    return GSON.toJson(json);
  }

  /**
   * Parses the envelope written by write. Malformed text, a root that is not an object, an unknown
   * packet type and a bad payload all end in a RuntimeException, which PacketCodec.decode catches.
   */
  public static PacketContainer read(String text) {
    JsonObject json = JsonParser.parseString(text).getAsJsonObject();
    JsonElement typeElement = json.get("type");
    PacketType type = null;
    if(typeElement != null && !typeElement.isJsonNull()) {
      try {
        // valueOf throws on names this side does not know, and the error is rethrown as a
        // JsonParseException that names the value.
        type = PacketType.valueOf(typeElement.getAsString());
      } catch(IllegalArgumentException ex) {
        throw new JsonParseException("Unknown packet type " + typeElement.getAsString());
      }
    }
    return new PacketContainer(type, readValue(json.get("packet")));
  }

  // serialization: {"t": tag, "c": class, "v": value}

  static JsonElement writeValue(Object value) {
    // null becomes a bare JSON null instead of a tagged object, and readValue maps it back to
    // null.
    if(value == null) {
      return JsonNull.INSTANCE;
    }

    // Example: 5 becomes {"t":"int","v":5} and List.of("a") becomes
    // {"t":"list","v":[{"t":"str","v":"a"}]}. Where a class is needed, "c" is added before the
    // tag.
    JsonObject json = new JsonObject();
    // Type patterns are tried in order, so byte[] is caught here as one Base64 string before the
    // general array branch could write it element by element.
    switch(value) {
      case String v -> tagged(json, "str", new JsonPrimitive(v));
      case Integer v -> tagged(json, "int", new JsonPrimitive(v));
      case Long v -> tagged(json, "long", new JsonPrimitive(v));
      // Double and Float go through GSON in both directions, under the builder's special floating
      // point setting.
      case Double v -> tagged(json, "double", GSON.toJsonTree(v));
      case Float v -> tagged(json, "float", GSON.toJsonTree(v));
      case Short v -> tagged(json, "short", new JsonPrimitive(v));
      case Byte v -> tagged(json, "byte", new JsonPrimitive(v));
      case Boolean v -> tagged(json, "bool", new JsonPrimitive(v));
      // A char is written as a one-character string, and readValue takes its first character back.
      case Character v -> tagged(json, "char", new JsonPrimitive(v));
      case UUID v -> tagged(json, "uuid", new JsonPrimitive(v.toString()));
      case byte[] v -> tagged(json, "bytes", new JsonPrimitive(Base64.getEncoder().encodeToString(v)));
      // The declaring class is used instead of getClass(), so a constant with its own body still
      // names the enum type that readValue can resolve.
      case Enum<?> e -> {
        json.addProperty("c", e.getDeclaringClass().getName());
        tagged(json, "enum", new JsonPrimitive(e.name()));
      }
      // Only the class name and the message are sent; the stack trace and the cause are not, and
      // error() rebuilds the throwable on the reading side.
      case Throwable t -> {
        json.addProperty("c", t.getClass().getName());
        tagged(json, "error", t.getMessage() == null ? JsonNull.INSTANCE : new JsonPrimitive(t.getMessage()));
      }
      // Every Collection, list or set, is written the same way and comes back from readValue as an
      // ArrayList in iteration order.
      case Collection<?> collection -> {
        JsonArray array = new JsonArray();
        collection.forEach(element -> array.add(writeValue(element)));
        tagged(json, "list", array);
      }
      // Entries are written as [key, value] pairs instead of JSON object members, so a key can be
      // any tagged value. Example: {"k"=1} gives [[{"t":"str","v":"k"},{"t":"int","v":1}]].
      case Map<?, ?> map -> {
        JsonArray array = new JsonArray();
        map.forEach((key, mapValue) -> {
          JsonArray pair = new JsonArray();
          pair.add(writeValue(key));
          pair.add(writeValue(mapValue));
          array.add(pair);
        });
        tagged(json, "map", array);
      }
      default -> {
        // Other arrays are written element by element with their component class in "c". For
        // example, String[]{"a", null} gives c "java.lang.String" and v [{"t":"str","v":"a"},
        // null].
        if(value.getClass().isArray()) {
          JsonArray array = new JsonArray();
          for(int index = 0; index < Array.getLength(value); ++index) {
            array.add(writeValue(Array.get(value, index)));
          }
          json.addProperty("c", value.getClass().getComponentType().getName());
          tagged(json, "array", array);
        } else {
          Class<?> type = value.getClass();
          // Classes outside the cloud prefix are refused on the writing side too, before any JSON
          // is built for them.
          if(!type.getName().startsWith(ALLOWED_PACKAGE)) {
            throw new JsonParseException("Cannot send " + type.getName() + " to another cloud component");
          }
          json.addProperty("c", type.getName());
          // The object's fields are handled by Gson's normal mapping and the adapters registered
          // above, not by writeValue's tags.
          tagged(json, "obj", GSON.toJsonTree(value, type));
        }
      }
    }
    return json;
  }

  private static void tagged(JsonObject json, String tag, JsonElement value) {
    json.addProperty("t", tag);
    json.add("v", value);
  }

  // deserialization

  static Object readValue(JsonElement element) {
    // Reverses writeValue. Any element other than null must be a tagged object, otherwise
    // getAsJsonObject throws.
    if(element == null || element.isJsonNull()) {
      return null;
    }

    JsonObject json = element.getAsJsonObject();
    String tag = json.get("t").getAsString();
    JsonElement value = json.get("v");
    return switch(tag) {
      case "str" -> value.getAsString();
      case "int" -> value.getAsInt();
      case "long" -> value.getAsLong();
      case "double" -> GSON.fromJson(value, Double.class);
      case "float" -> GSON.fromJson(value, Float.class);
      case "short" -> value.getAsShort();
      case "byte" -> value.getAsByte();
      case "bool" -> value.getAsBoolean();
      // writeValue always produces exactly one character here; an empty string would make charAt
      // throw.
      case "char" -> value.getAsString().charAt(0);
      case "uuid" -> UUID.fromString(value.getAsString());
      case "bytes" -> Base64.getDecoder().decode(value.getAsString());
      // The class must pass allowedClass and be an enum, and an unknown constant name makes
      // Enum.valueOf throw IllegalArgumentException.
      case "enum" -> enumConstant(allowedClass(json.get("c").getAsString()), value.getAsString());
      // A null message leaves no "v" key, since GSON drops nulls.
      case "error" -> error(json.get("c").getAsString(), value == null || value.isJsonNull() ? null : value.getAsString());
      case "list" -> {
        ArrayList<Object> list = new ArrayList<>();
        value.getAsJsonArray().forEach(item -> list.add(readValue(item)));
        yield list;
      }
      case "map" -> {
        Map<Object, Object> map = new LinkedHashMap<>();
        // Each entry is a two-element [key, value] array, and the map keeps that order. A
        // duplicate key keeps its later value, because Map.put replaces the earlier one.
        value.getAsJsonArray().forEach(entry -> map.put(readValue(entry.getAsJsonArray().get(0)), readValue(entry.getAsJsonArray().get(1))));
        yield map;
      }
      case "array" -> {
        JsonArray array = value.getAsJsonArray();
        // The array is created with the component type named in "c", so a String[] comes back as a
        // String[]. Array.set throws IllegalArgumentException if an element does not fit that
        // type.
        Object result = Array.newInstance(componentClass(json.get("c").getAsString()), array.size());
        for(int index = 0; index < array.size(); ++index) {
          Array.set(result, index, readValue(array.get(index)));
        }
        yield result;
      }
      // Only cloud classes pass allowedClass; Gson then builds the instance through a registered
      // adapter or its reflective mapping.
      case "obj" -> GSON.fromJson(value, allowedClass(json.get("c").getAsString()));
      default -> throw new JsonParseException("Unknown value type " + tag);
    };
  }

  private static Class<?> allowedClass(String name) {
    // The prefix is checked before any class is loaded, so a name outside it never reaches
    // Class.forName.
    if(!name.startsWith(ALLOWED_PACKAGE)) {
      throw new JsonParseException("Refusing to read " + name);
    }
    try {
      // initialize=false loads the class without running its static initializers.
      return Class.forName(name, false, PacketJson.class.getClassLoader());
    } catch(ClassNotFoundException ex) {
      throw new JsonParseException("Unknown class " + name);
    }
  }

  /**
   * Resolves an array component type: a few whitelisted JDK classes, anything
   * else must be a cloud class.
   */
  private static Class<?> componentClass(String name) {
    // Example: "java.lang.String" resolves to String.class and "[B" to byte[].class, so a byte[][]
    // can be read. Any other name must pass allowedClass.
    return switch(name) {
      case "java.lang.Object" -> Object.class;
      case "java.lang.String" -> String.class;
      case "java.lang.Integer" -> Integer.class;
      case "java.lang.Long" -> Long.class;
      case "java.lang.Double" -> Double.class;
      case "java.lang.Boolean" -> Boolean.class;
      case "java.util.UUID" -> UUID.class;
      case "java.io.Serializable" -> Serializable.class;
      case "[B" -> byte[].class;
      default -> allowedClass(name);
    };
  }

  @SuppressWarnings({"rawtypes", "unchecked"})
  private static Object enumConstant(Class<?> type, String name) {
    // Checked first, so a cloud class that is not an enum fails with a JsonParseException that
    // names it.
    if(!type.isEnum()) {
      throw new JsonParseException(type.getName() + " is no enum");
    }
    // The raw cast is needed because the type is only known at runtime, while Enum.valueOf wants a
    // Class of some enum type.
    return Enum.valueOf((Class) type, name);
  }

  /**
   * Exceptions never travel as objects over the wire, the receiver
   * reconstructs them locally from class name and message. Cloud exceptions
   * keep their specific type and get their message restored via
   * {@link CloudException#restoreMessage}, any other throwable degrades to a
   * RuntimeException with the plain message.
   */
  private static Throwable error(String className, String message) {
    // Example: ("de.tordalor.X", "boom") yields new X("boom") if X is a Throwable with a String
    // constructor. A class that loads but is not a Throwable skips to the plain RuntimeException.
    if(className.startsWith(ALLOWED_PACKAGE)) {
      try {
        Class<?> type = Class.forName(className, false, PacketJson.class.getClassLoader());
        if(Throwable.class.isAssignableFrom(type)) {
          Throwable throwable;
          try {
            // A String constructor is tried first. Without one, the no-arg constructor is used,
            // and the message then reaches only a CloudException, through restoreMessage.
            throwable = (Throwable) type.getConstructor(String.class).newInstance(message);
          } catch(NoSuchMethodException ex) {
            throwable = (Throwable) type.getConstructor().newInstance();
          }
          // restoreMessage also runs after the String constructor, so every CloudException
          // receives the message through that method.
          if(throwable instanceof CloudException cloudException) {
            cloudException.restoreMessage(message);
          }
          return throwable;
        }
      } catch(ReflectiveOperationException | RuntimeException ex) {
        // fall through to the generic representation below
      }
    }
    return new RuntimeException(message);
  }

  // generic request/response wrappers

  private static <T> JsonSerializer<T> serializer(BiConsumer<T, JsonObject> writer) {
    // Wraps a writer that fills a fresh JsonObject into a JsonSerializer; the type and context
    // arguments are not used.
    return (packet, type, context) -> {
      JsonObject json = new JsonObject();
      writer.accept(packet, json);
      return json;
    };
  }

  /**
   * Shared by the plain and the targeted request adapters, so both write requestId, server and the
   * tagged data under the same keys.
   */
  private static JsonSerializer<ApiRequestPacket<?>> requestSerializer() {
    return serializer((packet, json) -> {
      json.addProperty("requestId", packet.getRequestId());
      json.addProperty("server", packet.getServer());
      json.add("data", writeValue(packet.getData()));
    });
  }

  /**
   * Returned as Object because registerTypeAdapter takes Object, and one Adapter covers both
   * directions under a single registration. On reading, data must decode to a reference-type array
   * such as String[], or to null, otherwise the cast throws ClassCastException.
   */
  private static Object requestAdapter() {
    return new Adapter<>(requestSerializer(), (json, type, context) -> {
      JsonObject object = json.getAsJsonObject();
      return new ApiRequestPacket<>(
          object.get("requestId").getAsInt(),
          string(object, "server"),
          (Object[]) readValue(object.get("data"))
      );
    });
  }

  private static Object specificRequestAdapter() {
    JsonSerializer<ApiRequestPacketToSpecific<?>> serializer = (packet, type, context) -> {
      // Reuses the plain request format and adds targetServer, so the two formats differ only in
      // that key.
      JsonObject json = requestSerializer().serialize(packet, type, context).getAsJsonObject();
      json.addProperty("targetServer", packet.getTargetServerName());
      return json;
    };
    return new Adapter<>(serializer, (json, type, context) -> {
      JsonObject object = json.getAsJsonObject();
      return new ApiRequestPacketToSpecific<>(
          object.get("requestId").getAsInt(),
          string(object, "server"),
          (Object[]) readValue(object.get("data")),
          string(object, "targetServer")
      );
    });
  }

  /**
   * The response may be any tagged value, including a Throwable that error() rebuilds.
   */
  private static Object responseAdapter() {
    return new Adapter<>(serializer((packet, json) -> {
      json.addProperty("requestId", packet.getRequestId());
      json.addProperty("server", packet.getServer());
      json.add("response", writeValue(packet.getResponse()));
    }), (json, type, context) -> {
      JsonObject object = json.getAsJsonObject();
      return new ApiResponsePacket(
          object.get("requestId").getAsInt(),
          string(object, "server"),
          readValue(object.get("response"))
      );
    });
  }

  /**
   * Same scheme for object updates: two string fields plus one tagged value under "object".
   */
  private static Object updateAdapter() {
    return new Adapter<>(serializer((packet, json) -> {
      json.addProperty("targetServer", packet.getTargetServer());
      json.addProperty("name", packet.getName());
      json.add("object", writeValue(packet.getObject()));
    }), (json, type, context) -> {
      JsonObject object = json.getAsJsonObject();
      return new ApiUpdateObjectPacket(
          string(object, "targetServer"),
          string(object, "name"),
          readValue(object.get("object"))
      );
    });
  }

  /**
   * A missing key and an explicit JSON null both give null. Since null strings are left out when
   * writing, this turns them back into null.
   */
  private static String string(JsonObject object, String name) {
    JsonElement value = object.get(name);
    return value == null || value.isJsonNull() ? null : value.getAsString();
  }

  /** Combines a serializer and a deserializer into one adapter. */
  private record Adapter<T>(JsonSerializer<T> serializer, JsonDeserializer<T> deserializer)
      implements JsonSerializer<T>, JsonDeserializer<T> {
    /**
     * Gson accepts this record for both directions because it implements both interfaces; each
     * method forwards to the wrapped function.
     */
    @Override
    public JsonElement serialize(T src, Type typeOfSrc, JsonSerializationContext context) {
      return this.serializer.serialize(src, typeOfSrc, context);
    }

    @Override
    public T deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) {
      return this.deserializer.deserialize(json, typeOfT, context);
    }
  }

  /** byte[] as one Base64 string instead of a JSON number array. */
  private static final class Base64Adapter extends TypeAdapter<byte[]> {
    /**
     * The value is never null here, because the nullSafe() wrapper added at registration writes
     * JSON null itself.
     */
    @Override
    public void write(JsonWriter out, byte[] value) throws IOException {
      out.value(Base64.getEncoder().encodeToString(value));
    }

    @Override
    public byte[] read(JsonReader in) throws IOException {
      if(in.peek() == JsonToken.NULL) {
        in.nextNull();
        return null;
      }
      // Invalid Base64 makes the decoder throw IllegalArgumentException.
      return Base64.getDecoder().decode(in.nextString());
    }
  }

  /** Pushes a value through the same path a packet takes. */
  static Object roundTrip(Object value) {
    // Runs the same steps as write followed by read, without the envelope: tag, print with GSON,
    // parse, untag. Example: roundTrip(Set.of(1)) returns an ArrayList holding 1.
    return readValue(JsonParser.parseString(GSON.toJson(writeValue(value))));
  }
}
