package com.zenretor.domancards;

/**
 * Автоматически сгенерированный класс конфигурации сборки.
 * <p>
 * Содержит константы, определяющие конфигурацию приложения.
 * Не предназначен для правки вручную.
 * <p>
 * Содержит:
 * - Идентификатор приложения
 * - Тип сборки
 * - Версии
 *
 * @see BuildConfig#DEBUG
 * @see BuildConfig#VERSION_NAME
 */
public final class BuildConfig {
  /**
   * Идентификатор приложения
   */
  public static final String APPLICATION_ID = "com.zenretor.domancards";

  /**
   * Тип сборки: "debug" или "release"
   */
  public static final String BUILD_TYPE = "release";

  /**
   * Признак, является ли текущая сборка debug-версией
   */
  public static final boolean DEBUG = false;

  /**
   * Версия приложения (читаемое название)
   */
  public static final String VERSION_NAME = "11.9";

  /**
   * Числовой код версии для сравнения версий
   */
  public static final int VERSION_CODE = 109;
}
