/*
 * Provides create overloads for single-valued attributes and createCollections overloads for
 * collection attributes. Each overload fills in the arguments it omits and forwards to the full
 * seven-argument form of its family. Both families end in the same Attribute constructor; the
 * collection family takes a collection default and a validator over collections.
 */
package com.jalretia.lib.provisioning;

import java.util.Collection;

/**
 * Builds the attributes of AttributeList. Without a validator an attribute takes any value of its
 * type; without a description it has an empty one; unless told otherwise it is not hidden.
 */
class AttributeFactory
{
  <T> Attribute<T> create(T def, Class<T> cls, Collection<ConfigType> hierarchy, String name)
  {
    // A new DefaultValidator is made on every call, so no two attributes share a validator
    // instance.
    return create(def, cls, hierarchy, new AttributeValidators.DefaultValidator<T>(), name, "", false);
  }

  <T> Attribute<T> create(T def, Class<T> cls, Collection<ConfigType> hierarchy, String name, String description)
  {
    return create(def, cls, hierarchy, new AttributeValidators.DefaultValidator<T>(), name, description, false);
  }

  <T> Attribute<T> create(T def, Class<T> cls, Collection<ConfigType> hierarchy, String name, boolean hidden)
  {
    // This overload differs from the description form only in the type of its fifth argument, so a
    // boolean literal picks this one and a string literal picks the description one.
    return create(def, cls, hierarchy, new AttributeValidators.DefaultValidator<T>(), name, "", hidden);
  }

  <T> Attribute<T> create(T def, Class<T> cls, Collection<ConfigType> hierarchy, String name, String description, boolean hidden)
  {
    return create(def, cls, hierarchy, new AttributeValidators.DefaultValidator<T>(), name, description, hidden);
  }

  <T> Attribute<T> create(T def, Class<T> cls, Collection<ConfigType> hierarchy, Attribute.Validator<T> validator, String name)
  {
    // A custom validator gets the same description and hidden defaults as the validator-free
    // forms.
    return create(def, cls, hierarchy, validator, name, "", false);
  }

  <T> Attribute<T> create(T def, Class<T> cls, Collection<ConfigType> hierarchy, Attribute.Validator<T> validator, String name, String description)
  {
    return create(def, cls, hierarchy, validator, name, description, false);
  }

  <T> Attribute<T> create(T def, Class<T> cls, Collection<ConfigType> hierarchy, Attribute.Validator<T> validator, String name, boolean hidden)
  {
    return create(def, cls, hierarchy, validator, name, "", hidden);
  }

  <T> Attribute<T> create(T def, Class<T> cls, Collection<ConfigType> hierarchy, Attribute.Validator<T> validator, String name, String description, boolean hidden)
  {
    return new Attribute<T>(def, cls, hierarchy, validator, name, description, hidden);
  }

  <T> Attribute<T> createCollections(Collection<T> def, Class<T> cls, Collection<ConfigType> hierarchy, String name)
  {
    // Unlike create, createCollections has no overload taking hidden without a description, and
    // none taking a validator without a description.
    return createCollections(def, cls, hierarchy, new AttributeValidators.DefaultValidator<Collection<T>>(), name, "", false);
  }

  <T> Attribute<T> createCollections(Collection<T> def, Class<T> cls, Collection<ConfigType> hierarchy, String name, String description)
  {
    return createCollections(def, cls, hierarchy, new AttributeValidators.DefaultValidator<Collection<T>>(), name, description, false);
  }

  <T> Attribute<T> createCollections(Collection<T> def, Class<T> cls, Collection<ConfigType> hierarchy, String name, String description, boolean hidden)
  {
    return createCollections(def, cls, hierarchy, new AttributeValidators.DefaultValidator<Collection<T>>(), name, description, hidden);
  }

  <T> Attribute<T> createCollections(Collection<T> def, Class<T> cls, Collection<ConfigType> hierarchy, Attribute.Validator<Collection<T>> validator, String name, String description)
  {
    return createCollections(def, cls, hierarchy, validator, name, description, false);
  }

  <T> Attribute<T> createCollections(Collection<T> def, Class<T> cls, Collection<ConfigType> hierarchy, Attribute.Validator<Collection<T>> validator, String name, String description, boolean hidden)
  {
    // The default is a Collection<T> while cls is the element class, so the attribute is built
    // with a collection default but an element-level type.
    return new Attribute<T>(def, cls, hierarchy, validator, name, description, hidden);
  }
}
