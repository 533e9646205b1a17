{"Version": "1.0", "DU Network": [{"ServerIPHost": "du1.example.net"}, {"ServerIPHost": "du2.example.net"}],
"Etisalat Net": [{"ServerIPHost": "et1.example.net"}], "Wifi Network": [{"ServerIPHost": "wifi1.example.net"}]}
