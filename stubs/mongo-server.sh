#!/usr/bin/env bash
# Stand-in for a MongoDB server: starts mongo-java-server (de.bwaldvogel), an in-memory server
# speaking MongoDB's wire protocol, on 127.0.0.1:27017. Data lives only while it runs.
cd "$(dirname "$0")/.." && exec mvn -q exec:java -Dexec.classpathScope=test -Dexec.mainClass=de.bwaldvogel.mongo.InMemoryMongoServer
