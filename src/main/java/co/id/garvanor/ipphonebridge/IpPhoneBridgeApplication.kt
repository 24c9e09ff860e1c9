package co.id.garvanor.ipphonebridge

import org.springframework.boot.autoconfigure.SpringBootApplication
import org.springframework.scheduling.annotation.EnableScheduling

@SpringBootApplication
@EnableScheduling
class IpPhoneBridgeApplication {
}
