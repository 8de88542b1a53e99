/*
 * Immutable description of a named field carrying annotations keyed by their annotation type. The
 * builder collects annotations in a mutable map, and build copies them into an unmodifiable one.
 * The of method gives a descriptor with no annotations. Equality and hashing cover both the name
 * and the annotations.
 */
package app.descriptor;

import java.lang.annotation.Annotation;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public final class FieldDescriptor
{
  private final String name;
  private final Map<Class<?>, Object> properties;
  
  private FieldDescriptor(String name, Map<Class<?>, Object> properties)
  {
    this.name = name;
    this.properties = properties;
  }
  
  public static FieldDescriptorBuilder builder(String name)
  {
    return new FieldDescriptorBuilder(name);
  }
  
  public static FieldDescriptor of(String name)
  {
    return new FieldDescriptor(name, Collections.emptyMap());
  }
  
  public boolean equals(Object object)
  {
    if (this == object) {
      return true;
    }
    if (!(object instanceof FieldDescriptor)) {
      return false;
    }
    FieldDescriptor other = (FieldDescriptor)object;
    // Map equality compares the annotation instances, so two descriptors with the same annotation
    // types but different annotation values are unequal.
    return (this.name.equals(other.name)) && (this.properties.equals(other.properties));
  }
  
  public <T extends Annotation> T getProperty(Class<T> type)
  {
    // Returns null when no annotation of that type was added.
    return (T)this.properties.get(type);
  }
  
  public String getName()
  {
    return this.name;
  }
  
  public int hashCode()
  {
    return this.name.hashCode() * 31 + this.properties.hashCode();
  }
  
  public String toString()
  {
    return "FieldDescriptor{name=" + this.name + ", properties=" + this.properties.values() + "}";
  }
  
  public static final class FieldDescriptorBuilder
  {
    private final String name;
    private Map<Class<?>, Object> properties = null;
    
    FieldDescriptorBuilder(String name)
    {
      this.name = name;
    }
    
    public FieldDescriptor build()
    {
      // Copying means later property calls on the same builder don't change descriptors already
      // built.
      return new FieldDescriptor(this.name, this.properties == null ? Collections.emptyMap() : Collections.unmodifiableMap(new HashMap<>(this.properties)));
    }
    
    public <T extends Annotation> FieldDescriptorBuilder property(T annotation)
    {
      if (this.properties == null) {
        this.properties = new HashMap();
      }
      // Keyed by annotationType, so adding a second annotation of the same type replaces the
      // first.
      this.properties.put(annotation.annotationType(), annotation);
      return this;
    }
  }
}
