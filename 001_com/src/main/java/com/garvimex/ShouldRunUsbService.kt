package com.garvimex

/**
 * Нужен ли USB HID: пока экран приветствия ждёт прибор, и на экранах, работающих с прибором.
 * Справочные экраны (наши приборы, инструкция, аудит, настройки) сами службу не запускают.
 */
internal fun shouldRunUsbService(showWelcome: Boolean, screen: Screen): Boolean =
    showWelcome || screen !in setOf(Screen.OurDevices, Screen.Instruction, Screen.Audit, Screen.Settings)
