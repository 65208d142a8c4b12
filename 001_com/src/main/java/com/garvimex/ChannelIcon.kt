package com.garvimex

import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.painter.Painter
import com.garvimex.device.DeviceChannel
import norvonix.common.generated.resources.Res
import norvonix.common.generated.resources.ic_nav_chart
import norvonix.common.generated.resources.ic_speed
import norvonix.common.generated.resources.ic_thermostat
import norvonix.common.generated.resources.ic_water_drop
import org.jetbrains.compose.resources.painterResource

/** Channel icon by its type; an unknown type gets the chart icon. */
@Composable
fun channelIcon(type: ChannelType): Painter = when (type) {
    DeviceChannel.Type.TEMPERATURE -> painterResource(Res.drawable.ic_thermostat)
    DeviceChannel.Type.WETNESS -> painterResource(Res.drawable.ic_water_drop)
    DeviceChannel.Type.PRESSURE, DeviceChannel.Type.PRESSURE_KGF -> painterResource(Res.drawable.ic_speed)
    else -> painterResource(Res.drawable.ic_nav_chart)
}
