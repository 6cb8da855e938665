package com.jalretia.lib;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.NoSuchElementException;
import java.util.Objects;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;

/**
 * A value that may be absent. hasValue tells whether it is there; get throws
 * NoSuchElementException when it is not.
 */
public final class Optional<T>
{
  /**
   * The shared empty instance, also reachable through empty().
   */
  public static final Optional sEmptyInstance = new Optional<>(null);

  private final T mValue;

  /**
   * An empty optional.
   */
  public Optional()
  {
    this(null);
  }

  /**
   * Holds the value; a null value gives an empty optional.
   */
  @JsonCreator
  public Optional(@JsonProperty("value") T value)
  {
    mValue = value;
  }

  public static <T> Optional<T> of(T value)
  {
    return new Optional<>(value);
  }

  /**
   * An optional given where a value is expected stands for itself; null gives an empty one.
   */
  public static <T> Optional<T> of(Optional<T> value)
  {
    return value == null ? empty() : value;
  }

  @SuppressWarnings("unchecked")
  public static <T> Optional<T> empty()
  {
    return (Optional<T>) sEmptyInstance;
  }

  public static <T> Optional<T> ofNullable(T value)
  {
    return value == null ? empty() : new Optional<>(value);
  }

  @JsonIgnore
  public boolean hasValue()
  {
    return mValue != null;
  }

  @JsonIgnore
  public T get()
  {
    if (mValue == null)
    {
      throw new NoSuchElementException("No value present");
    }
    return mValue;
  }

  @JsonIgnore
  public T getValue()
  {
    return get();
  }

  /**
   * The value, or null when there is none.
   */
  @JsonProperty("value")
  public T rawGetValue()
  {
    return mValue;
  }

  public T optValue(T other)
  {
    return orElse(other);
  }

  public T orElse(T other)
  {
    return mValue != null ? mValue : other;
  }

  public T orElseGet(Supplier<? extends T> supplier)
  {
    return mValue != null ? mValue : supplier.get();
  }

  public <X extends Throwable> T orElseThrow(Supplier<? extends X> exceptionSupplier) throws X
  {
    if (mValue == null)
    {
      throw exceptionSupplier.get();
    }
    return mValue;
  }

  public <U> Optional<U> map(Function<? super T, ? extends U> mapper)
  {
    return mValue == null ? empty() : ofNullable(mapper.apply(mValue));
  }

  public void ifPresent(Consumer<? super T> action)
  {
    if (mValue != null)
    {
      action.accept(mValue);
    }
  }

  public void ifPresentOrElse(Consumer<? super T> action, Runnable emptyAction)
  {
    if (mValue != null)
    {
      action.accept(mValue);
    }
    else
    {
      emptyAction.run();
    }
  }

  @Override
  public boolean equals(Object obj)
  {
    return obj instanceof Optional && Objects.equals(mValue, ((Optional<?>) obj).mValue);
  }

  @Override
  public int hashCode()
  {
    return Objects.hashCode(mValue);
  }

  @Override
  public String toString()
  {
    return mValue == null ? "Optional.empty" : "Optional[" + mValue + "]";
  }
}
